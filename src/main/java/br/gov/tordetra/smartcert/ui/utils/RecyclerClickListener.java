/*
 * Click and long-click callbacks for a list item view and its position.
 */
package br.gov.tordetra.smartcert.ui.utils;

import android.view.View;

public interface RecyclerClickListener {

        void onLongClick(View view, int position);
        void onClick(View view, int position);
    }

/*
 * Contract for position-based multi-selection, letting action-mode code drive an adapter without
 * knowing its item type T.
 */
package br.gov.tordetra.smartcert.ui.adapters;

import java.util.List;

public interface GenericActionModeAdapter<T> {

	void removeSelection();

	void selectView(int position, boolean value);

	T getItem(int position);

	int getSelectedCount();

	List<T> getSelectedItems();
}

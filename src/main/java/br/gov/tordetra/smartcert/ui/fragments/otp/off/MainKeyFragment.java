/*
 * Runs the offline key flow as a two-page ViewPager: page 0 is an AccessKeyFragment to pick a
 * certificate and page 1 a GenerateKeyFragment to show its key. This fragment is the access page's
 * Listener. A selection with an email is stored, passed to the generate page with the tokenAuth
 * argument, and the pager moves to page 1. Swiping to page 1 before any choice snaps back to page
 * 0. The caller's arguments are forwarded unchanged to the access page.
 */
package br.gov.tordetra.smartcert.ui.fragments.otp.off;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.activities.ZoomOutPageTransformer;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class MainKeyFragment extends BaseFragment implements AccessKeyFragment.Listener {

    /**
     * Page indices follow the order in which StepsAdapter adds the two fragments.
     */
    private static final int PAGE_STEP1 = 0;
    private static final int PAGE_STEP2 = 1;
    private ViewPager viewPager;
    private Certificate chosenCertificate;
    private String tokenAuth;
    /**
     * Both child pages are created once with this fragment; setRetainInstance keeps them, so the
     * listener calls and the pager always address the same instances.
     */
    private AccessKeyFragment access = new AccessKeyFragment();
    private GenerateKeyFragment generate = new GenerateKeyFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setUpToolBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_main, container, false);
        setupPopups(view);

        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setAdapter(new StepsAdapter(getChildFragmentManager()));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 has nothing to show until a certificate is chosen, so a swipe there is
                // reverted.
                if (position == PAGE_STEP2 && chosenCertificate == null) {
                    viewPager.setCurrentItem(PAGE_STEP1, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Bundle arguments = getArguments();
        getActivity().setTitle(R.string.fragment_otp_title);
        // Arguments must be non-null here; tokenAuth is kept for every later selection.
        tokenAuth = arguments.getString("tokenAuth");
        // The same Bundle goes to the access page so its "ni" or "login_hint" filter applies.
        access.setArguments(arguments);

        return view;
    }

    @Override
    public void onCertificateSelection(final Certificate certificate, final int position) {
        // A null selection is ignored. A certificate without email raises an error and the pager
        // stays on page 0.
        if (certificate != null) {
            if (certificate.hasEmail()) {
                chosenCertificate = certificate;

                generate.setChosenCertificate(certificate, tokenAuth, position);
                viewPager.setCurrentItem(PAGE_STEP2);
            } else
                showError(getString(R.string.message_email_no_defined));
        }
    }

    @Override
    protected void setUpBroadcastReceiver() {
    }

    /**
     * Serves the two fixed page fragments, so getCount is 2 and position picks access or generate.
     */
    class StepsAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        public StepsAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(access);
            fragments.add(generate);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}

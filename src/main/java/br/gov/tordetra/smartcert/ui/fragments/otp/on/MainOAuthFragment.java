/*
 * Hosts a two-page pager where the user first picks a certificate and then authorizes an OAuth
 * request with it. The selection page calls back onCertificateSelection. That callback checks the
 * network, requires the certificate to have an email, hands the certificate, the arguments and the
 * position to the authorize page, and moves the pager forward. A page-change listener sends the
 * user back to the first page whenever the second is reached with no certificate chosen. The
 * fragment's arguments are passed through to the selection page.
 */
package br.gov.tordetra.smartcert.ui.fragments.otp.on;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.activities.ZoomOutPageTransformer;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.utils.ErrorHandler;
import br.gov.tordetra.smartcert.utils.Tool;

import java.util.ArrayList;
import java.util.List;

public class MainOAuthFragment extends BaseFragment implements SelectionCertificateFragment.Listener {

    /**
     * Page indexes match the order in which StepsAdapter adds the fragments: selection first,
     * authorize second.
     */
    private static final int PAGE_STEP1 = 0;
    private static final int PAGE_STEP2 = 1;

    private ViewPager viewPager;
    /**
     * Both child fragments are created once with this host. With setRetainInstance(true), they
     * survive configuration changes along with the chosen certificate and position.
     */
    private SelectionCertificateFragment selection = new SelectionCertificateFragment();
    private AuthorizeOAuthFragment authorize = new AuthorizeOAuthFragment();
    private Certificate chosenCertificate;
    private Integer chosenPosition;
    private Bundle arguments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpToolBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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

                // Swiping to the authorize page before any certificate is picked bounces back. For
                // example, a swipe from 0 to 1 while chosenCertificate is null calls
                // setCurrentItem(0).
                if (position == PAGE_STEP2 && chosenCertificate == null) {

                    MainOAuthFragment.this.viewPager.setCurrentItem(PAGE_STEP1, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // The selection page needs these arguments, because it later reads ni or login_hint from
        // them to filter its certificates.
        arguments = getArguments();
        selection.setArguments(arguments);
        getActivity().setTitle(R.string.fragment_otp_title);

        return view;
    }

    @Override
    public void onCertificateSelection(Certificate certificate, int position) {
        if (!Tool.isNetworkAvailable(getActivity())) {

            String err = getString(R.string.message_error_no_connection);
            ErrorHandler.handle(getActivity(), err);
            // Without a connection, the error is shown and the whole flow is left by a back press.
            getActivity().onBackPressed();
        } else {

            // A null certificate is ignored and leaves the pager where it is.
            if (certificate != null) {
                if (certificate.hasEmail()) {

                    chosenCertificate = certificate;
                    this.chosenPosition = position;
                    authorize.setChosenCertificate(certificate, arguments, position);
                    viewPager.setCurrentItem(PAGE_STEP2);
                } else {

                    showError(getString((R.string.message_email_no_defined)));
                }

            }
        }
    }

    /**
     * Returns the two prebuilt fragments by position instead of creating new ones, so the
     * selection and authorize fields stay the live pages.
     */
    class StepsAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments = new ArrayList<Fragment>();

        public StepsAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(selection);
            fragments.add(authorize);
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

    @Override
    protected void setUpBroadcastReceiver() {

    }
}

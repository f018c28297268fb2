/*
 * Hosts email setup as a two-page ViewPager: page 0 collects the email and page 1 takes the
 * confirmation code. It acts as the delegate of both child fragments and forwards the certificate
 * id request, success and cancellation to its own delegate. When the definition page calls
 * onEmailVerification, it passes the email and request id to the code page and moves the pager
 * there.
 */
package br.gov.tordetra.smartcert.ui.fragments.email;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.activities.ZoomOutPageTransformer;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class EmailDefinitionControllerFragment extends BaseFragment implements EmailConfirmationCodeFragment.EmailConfirmationCodeDelegate, EmailDefinitionFragment.EmailDefinitionDelegate {

	/**
	 * Page indexes that match the order in which PagerAdapter adds its fragments.
	 */
	public static final int EMAIL_DEFINITION = 0;
	public static final int EMAIL_VERIFICATION = 1;

	public interface EmailDefinitionControllerDelegate {
		long onGetCertificateId();
		void onEmailDefinitionSuccess();
		void onEmailDefinitionCanceled();
	}

	public class PagerAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> fragments = new ArrayList<>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			// Passes the controller's delegate fields, which onCreate sets to this. The adapter is
			// built in onViewCreated, after onCreate, so the children get a non-null delegate.
			fragments.add(EmailDefinitionFragment.newInstance(emailDefinitionDelegate));
			fragments.add(EmailConfirmationCodeFragment.newInstance(emailConfirmationCodeDelegate));
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	public EmailDefinitionControllerDelegate delegate;
	private PagerAdapter pagerAdapter;
	private ViewPager viewPager;

	private EmailConfirmationCodeFragment.EmailConfirmationCodeDelegate emailConfirmationCodeDelegate;
	private EmailDefinitionFragment.EmailDefinitionDelegate emailDefinitionDelegate;

	public static EmailDefinitionControllerFragment newInstance(final EmailDefinitionControllerDelegate delegate) {
		EmailDefinitionControllerFragment fragment = new EmailDefinitionControllerFragment();
		fragment.delegate = delegate;
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before onViewCreated builds the PagerAdapter, which hands these fields
		// to the child fragments.
		emailDefinitionDelegate = this;
		emailConfirmationCodeDelegate = this;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_controller_email_definition, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewPager = getView().findViewById(R.id.viewPagerEmail);
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		pagerAdapter = new PagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(EMAIL_DEFINITION);
	}

	@Override
	public void onConfirmationCodeSuccess() {
		delegate.onEmailDefinitionSuccess();
	}

	@Override
	public void onConfirmationCodeCanceled() {
		delegate.onEmailDefinitionCanceled();
	}

	@Override
	public void onInformEmailCanceled() {
		delegate.onEmailDefinitionCanceled();
	}


	@Override
	public long onGetCertificateId() {
		return delegate.onGetCertificateId();
	}

	@Override
	public void onEmailVerification(String email, String editEmailRequestId) {
		setupEmailConfirmationCodeFragment(email, editEmailRequestId);
		// Setup runs before the page switch, so the code page already holds the email and request
		// id when it appears.
		viewPager.setCurrentItem(EMAIL_VERIFICATION);
	}

	private void setupEmailConfirmationCodeFragment(String email, String editEmailRequestId) {
		// getItem returns the instances created in the adapter's constructor, so setup reaches the
		// fragment the pager was given; only the first confirmation fragment found is set up.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			Fragment f = pagerAdapter.getItem(i);
			if (f instanceof EmailConfirmationCodeFragment) {
				((EmailConfirmationCodeFragment)f).setup(email, editEmailRequestId);
				break;
			}
		}
	}

	@Override
	protected void setUpBroadcastReceiver() {

	}

}

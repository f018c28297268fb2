/*
 * Hosts a two-page pager, an email view page and an email definition page, and acts as the
 * delegate for both fragments. The certificate id comes from the intent and is served to the
 * fragments through onGetCertificateId. A redefine request slides to the definition page, success
 * or back from the view finishes the activity, and cancel goes through the standard back handling.
 * The current page and the certificate id are saved across recreation.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.fragments.email.EmailDefinitionControllerFragment;
import br.gov.tordetra.smartcert.ui.fragments.email.EmailViewFragment;

import java.util.ArrayList;
import java.util.List;

public class EmailViewActivity extends AppCompatActivity implements EmailViewFragment.EmailViewDelegate, EmailDefinitionControllerFragment.EmailDefinitionControllerDelegate {

    private ViewPager viewPagerEmailView;
    private PagerAdapter pagerAdapter;
    private Certificate certificate;
    private int currentFragment = 0;
    private EmailViewFragment.EmailViewDelegate emailViewDelegate;
    private EmailDefinitionControllerFragment.EmailDefinitionControllerDelegate emailDefinitionControllerDelegate;
    private Long certificateId;

    /**
     * Page indices; they must match the order in which ScreenSlidePagerAdapter adds its fragments.
     */
    public static final int EMAIL_VIEW = 0;
    public static final int EMAIL_DEFINITION_CONTROLLER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the adapter is built, because its constructor passes these delegates to
        // the fragments' newInstance.
        emailViewDelegate = this;
        emailDefinitionControllerDelegate = this;
        setContentView(R.layout.activity_email_view);

        viewPagerEmailView = findViewById(R.id.viewPagerEmailView);
        // getLong yields 0 when the extra is missing.
        certificateId = getIntent().getExtras().getLong("certificateId");

        viewPagerEmailView.setPageTransformer(true, new ZoomOutPageTransformer());

        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPagerEmailView.setAdapter(pagerAdapter);

        // On recreation the saved page and id replace the values just read; otherwise the first
        // page is shown.
        if(savedInstanceState != null) {
            currentFragment = savedInstanceState.getInt("currentFragment");
            certificateId = (Long) savedInstanceState.getSerializable("certificateId");
        } else {
            currentFragment = EMAIL_VIEW;
        }

        viewPagerEmailView.setCurrentItem(currentFragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentFragment", viewPagerEmailView.getCurrentItem());
        // Saved as a long and read back as a boxed Long through getSerializable.
        outState.putLong("certificateId", certificateId);
    }

    @Override
    public void onRedefineEmail() {
        viewPagerEmailView.setCurrentItem(EMAIL_DEFINITION_CONTROLLER,true);
    }

    @Override
    public void onBack() {
        this.finish();
    }

    @Override
    public void onEmailDefinitionCanceled() {
        // Goes through the standard back handling instead of finishing directly.
        onBackPressed();
    }

    @Override
    public long onGetCertificateId() {
        return certificateId;
    }

    @Override
    public void onEmailDefinitionSuccess() {
        this.finish();
    }

    /**
     * Both fragments are created once in the constructor, and getItem returns those same instances
     * by index.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments = new ArrayList<>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);

            fragments.add(EmailViewFragment.newInstance(emailViewDelegate));
            fragments.add(EmailDefinitionControllerFragment.newInstance(emailDefinitionControllerDelegate));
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
}

/*
 * Hosts the quick tour and the registration fragment from one layout and sizes them by the boolean
 * first_wizard_tour intent extra. On a first tour the window goes fullscreen, the toolbar is
 * hidden and the height is split between tour and registration. Otherwise the tour takes all the
 * space, registration is hidden, and a toolbar with an up button closes the activity.
 */
package com.norlenia.ui.tour;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.norlenia.R;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.registration.RegistrationFragment;

public class TourSlideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra must be present: both getExtras() and unboxing its value require it.
        boolean firstWizardTour = (Boolean) getIntent().getExtras().get("first_wizard_tour");
        // Runs before the fragments are looked up, since they come from the layout that
        // setContentView sets inside it.
        initUiComponent(firstWizardTour);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        RegistrationFragment registrationFragment = (RegistrationFragment) fragmentManager
                .findFragmentById(R.id.registeration_fragment);
        QuickTourFragment quickTourFragment = (QuickTourFragment) fragmentManager
                .findFragmentById(R.id.quick_tour_fragment);

        if (firstWizardTour) {
            // Height 0 with weights lets the parent LinearLayout share the height between the two
            // fragments, 0.8 to the tour and 0.2 to registration, a 4:1 split.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
            lp.weight = (float) 0.8;
            quickTourFragment.getView().setLayoutParams(lp);
            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
            lp.weight = (float) 0.2;
            registrationFragment.getView().setLayoutParams(lp);
            fragTransaction.show(registrationFragment);
            fragTransaction.commit();
        } else {
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp1.weight = (float) 1;
            quickTourFragment.getView().setLayoutParams(lp1);
            lp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
            // Zero height and zero weight leave registration no space, and the transaction also
            // hides it.
            lp1.weight = (float) 0;
            registrationFragment.getView().setLayoutParams(lp1);
            fragTransaction.hide(registrationFragment);
            fragTransaction.commit();
        }
    }

    public void initUiComponent(boolean firstWizardTour) {
        if (firstWizardTour) {
            // Set before setContentView so the window is fullscreen from the first layout.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.tour_slide_screen);
        setToolbar(firstWizardTour);
    }

    private void setToolbar(boolean firstWizardTour) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tour_slide_screen_toolbar);
        if (firstWizardTour && toolbar != null)
            toolbar.setVisibility(View.GONE);
        else if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.guided_tour_toolbar_title));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button finishes this activity, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

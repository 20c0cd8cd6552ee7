/*
 * Takes the user through missing permissions as pages of a pager that cannot be swiped: one page
 * for each permission named in the launching intent's "permission_required" extra, then a success
 * page. Each page reports back through PermissionCallback. A grant moves to the next page after a
 * short delay, and a grant on the last page closes the activity; a denial or revocation shows an
 * alert. When no known permission is named, the pager has no pages. The page-change listener is
 * attached only between onResume and onPause and only logs.
 */
package com.jalriza.applocker.locker.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.jalriza.applocker.R;
import com.jalriza.applocker.callback.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        PermissionCallback {

    public static final String TAG = PermissionsActivity.class.getSimpleName();

    /**
     * Serves a fixed list of fragments built in advance with addFragment; the order of the adds is
     * the page order.
     */
    private class PermissionsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        PermissionsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        @Override
        public int getCount() {
            Log.d(TAG, "ViewPagerAdapter.getCount: count: " + mFragments.size());
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "ViewPagerAdapter.getItem: position: " + position);
            return mFragments.get(position);
        }
    }

    private CustomViewPager mCustomViewPager;
    private PermissionsPagerAdapter mViewPagerAdapter;
    /**
     * Matched by substring against the permission keys; when it is empty, no pages are added.
     */
    private String mPermissionRequired = "";

    /**
     * Shows a standard alert dialog
     *
     * @param title   title of the dialog
     * @param message Dialog Message
     */
    private void showAlertDialog(String title, String message) {
        // OK only logs and closes the dialog, and the user stays on the current page.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        Log.d(TAG, "showAlertDialog.onClick: ");
                    }
                });
        dialog.show();
    }

    /**
     * Initializes various views that is used in this activity
     */
    private void initViews() {
        Log.d(TAG, "initViews: ");
        mCustomViewPager = findViewById(R.id.viewpager);
        // With swiping turned off, pages move forward only through onPermissionGranted.
        mCustomViewPager.setSwipeEnabled(false);
    }

    /**
     * Initializes various data that is used in this activity
     */
    private void initData() {
        Log.d(TAG, "initData: ");
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("permission_required")) {
                // Left empty when the intent is missing or has no such extra.
                mPermissionRequired = intent.getStringExtra("permission_required");
                Log.v(TAG, "initData: mPermissionRequired: " + mPermissionRequired);
            }
        }
    }

    /**
     * Sets up the view pager with its adapter
     */
    private void setupViewPager() {
        Log.d(TAG, "setupViewPager: ");
        mCustomViewPager.setAdapter(mViewPagerAdapter);
    }

    /**
     * Sets up the view pager adapter
     */
    private void setupViewPagerAdapter() {
        Log.d(TAG, "setupViewPagerAdapter: mPermissionRequired: " + mPermissionRequired);
        mViewPagerAdapter = new PermissionsPagerAdapter(getSupportFragmentManager());
        // Each key is tested with contains, so one extra can name several permissions. For
        // example, a value that holds both the overlay and the external storage keys gives the
        // pages overlay, storage, then success.
        if (!mPermissionRequired.isEmpty()) {
            if (mPermissionRequired.contains("overlay_permission_required")) {
                mViewPagerAdapter.addFragment(OverlayPermissionFragment.newInstance(this));
            }

            if (mPermissionRequired.contains("usage_access_settings_permission_required")) {
                mViewPagerAdapter.addFragment(UsageStatsPermissionFragment.newInstance(this));
            }

            if (mPermissionRequired.contains("external_storage_permission_required")) {
                mViewPagerAdapter.addFragment(ExternalStoragePermissionFragment.newInstance(this));
            }

            // The success page is added only when at least one permission page exists.
            if (mViewPagerAdapter.getCount() > 0) {
                mViewPagerAdapter.addFragment(PermissionSuccessFragment.newInstance(this));
            }
        }
    }

    @Override
    public void onPermissionGranted() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onPermissionGranted: mCustomViewPager.getCurrentItem(): " + mCustomViewPager.getCurrentItem());
                if (mCustomViewPager.getCurrentItem() < mViewPagerAdapter.getCount() - 1) {
                    mCustomViewPager.setCurrentItem(mCustomViewPager.
                            getCurrentItem() + 1, true);
                } else if (mCustomViewPager.getCurrentItem() == (mViewPagerAdapter.getCount() - 1)) {
                    Log.i(TAG, "onPermissionGranted: Now finishing PermissionsActivity...");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                }
            }
        }, 500);
    }

    @Override
    public void onPermissionDenied() {
        Log.d(TAG, "onPermissionDenied: ");
        // A denial is handled the same way as a revocation.
        onPermissionRevoked();
    }

    @Override
    public void onPermissionRevoked() {
        Log.d(TAG, "onPermissionRevoked: ");
        showAlertDialog("Permission Revoked", "All permissions are required for " + getString(R.string.application_name) + " to work smoothly");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        // Setting layout and its basic components
        setContentView(R.layout.activity_permissions);

        // Initializing views
        initViews();

        // Initializing any data transferred from previous Activity
        initData();

        // Setting up the viewpager for various permission
        setupViewPagerAdapter();

        setupViewPager();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(TAG, "onPageScrollStateChanged: state: " + state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(TAG, "onPageScrolled: position: " + position + ", positionOffset: " + positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected: position: " + position);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();

        // Removed on pause to match the add in onResume, so the listener is registered only once
        // while the activity is in the foreground.
        mCustomViewPager.removeOnPageChangeListener(this);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();

        mCustomViewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();
    }
}

/*
 * Shows a page that asks the user for usage access and reports the outcome to a
 * PermissionCallback. The button checks access through PermissionUtils: if it is already granted
 * it reports success at once, otherwise it starts the request with this fragment, and
 * onActivityResult checks again when request code 10124 comes back. The listener comes from
 * newInstance, and onAttach replaces it when the attaching context implements PermissionCallback.
 * isFragmentVisible is set by setUserVisibleHint and cleared in onPause. The status bar is tinted
 * both in onCreateView and in setUserVisibleHint, but only while the flag is true and the host is
 * a PermissionsActivity.
 */
package com.jalriza.applocker.locker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.callback.PermissionCallback;
import com.jalriza.applocker.locker.util.PermissionUtils;

public class UsageStatsPermissionFragment extends Fragment {
    public static final String TAG = UsageStatsPermissionFragment.class.getSimpleName();
    Button giveUsageStatsPermissionButton;
    TextView descriptionView;
    ImageView statsImage;
    PermissionCallback listener;
    /**
     * Written by setUserVisibleHint and onPause; read by onCreateView and setUserVisibleHint to
     * decide on the tint.
     */
    private boolean isFragmentVisible = false;

    public UsageStatsPermissionFragment() {
    }

    /**
     * A fragment that the system recreates gets its listener in onAttach instead.
     */
    public static UsageStatsPermissionFragment newInstance(PermissionCallback listener) {
        Log.d(TAG, "newInstance: ");
        UsageStatsPermissionFragment fragment = new UsageStatsPermissionFragment();
        // Assigned directly on the new instance; onAttach later overwrites it if the attaching
        // context is a PermissionCallback.
        fragment.listener = listener;
        return fragment;
    }

    private void initViews(View fragmentView) {
        Log.d(TAG, "initViews: ");
        giveUsageStatsPermissionButton = fragmentView.findViewById(R.id
                .btnGiveUsageStatsPermission);
        giveUsageStatsPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mBtnGiveUsageStatsPermission.onClick: ");
                // A click that arrives while the fragment is not attached finds no activity, so it
                // does nothing.
                if (getActivity() != null && isAdded()) {
                    if (!PermissionUtils.isUsageStatsPermissionGranted(getActivity())) {
                        // Passes this fragment to the request; onActivityResult below checks
                        // access again when request code 10124 returns.
                        PermissionUtils.askUsageAccessPermission(getActivity(),UsageStatsPermissionFragment.this);
                    } else {
                        // Access is already granted, so success is reported straight away and no
                        // settings screen is opened.
                        listener.onPermissionGranted();
                    }
                }
            }
        });

        descriptionView = fragmentView.findViewById(R.id.tvUsageStats);
        // The text's format placeholder is filled with the application name.
        String descriptionText = String.format(getString(R.string.need_usage_stats_permission_text), getString(R.string.application_name));
        descriptionView.setText(descriptionText);

        statsImage = fragmentView.findViewById(R.id.ivStats);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // request code used when asking for usage access
        if (requestCode == 10124) {
            // The result code is not used; access is checked again, so the outcome depends only on
            // whether it is granted now.
            if (PermissionUtils.isUsageStatsPermissionGranted(getActivity())) {
                Log.i(TAG, "onActivityResult: ACCESS USAGE SETTINGS Permission is granted");
                listener.onPermissionGranted();
            } else {
                Log.e(TAG, "onActivityResult: ACCESS USAGE SETTINGS Permission is Not Granted");
                listener.onPermissionDenied();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach: ");
        super.onAttach(context);
        // A page that the system recreates reports to its new activity.
        if (context instanceof PermissionCallback) {
            listener = (PermissionCallback) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        View fragmentView = inflater.inflate(R.layout.fragment_usage_stats, container, false);
        initViews(fragmentView);

        // Covers a hint that arrived before the view existed. Because onPause clears the flag, a
        // view recreated after a pause is tinted only once the next true hint arrives.
        if (isFragmentVisible && getActivity() != null && getActivity() instanceof PermissionsActivity) {
            PermissionUtils.changeStatusBarColor(getActivity(), getResources().getColor(R.color.colorUsageStatsPermission));
        }

        return fragmentView;
    }


    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: ");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
        // Cleared so that a view recreated after this pause is not tinted on a stale hint.
        isFragmentVisible = false;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: mIsFragmentVisibleToUser: " + isFragmentVisible);
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint: isVisibleToUser: " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;

        // Tints when the page becomes visible, even if its view was created earlier. A false hint
        // changes nothing here, so the previous color stays until another page sets its own.
        if (isFragmentVisible && getActivity() != null && getActivity() instanceof PermissionsActivity) {
            PermissionUtils.changeStatusBarColor(getActivity(), getResources().getColor(R.color.colorUsageStatsPermission));
        }
    }
}

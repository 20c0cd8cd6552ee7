/*
 * Shows a page that asks the user to let this app draw over other apps, and reports the outcome to
 * a PermissionCallback. The button checks the permission through PermissionUtils: if it is already
 * granted it reports success at once, otherwise it starts the request with this fragment, and
 * onActivityResult checks again when request code 10123 comes back. The listener comes from
 * newInstance, and onAttach replaces it when the attaching context implements PermissionCallback.
 * isFragmentVisible is set by setUserVisibleHint and cleared in onPause; onCreateView tints the
 * status bar only while it is true and the host is a PermissionsActivity.
 */
package com.jalriza.applocker.locker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

public class OverlayPermissionFragment extends Fragment {
    public static final String TAG = OverlayPermissionFragment.class.getSimpleName();
    private Button giveOverlayPermissionButton;
    private TextView descriptionView;
    private ImageView phoneLockImage;
    private PermissionCallback listener;
    /**
     * Written by setUserVisibleHint and onPause; read only in onCreateView to decide whether to
     * tint the status bar.
     */
    private boolean isFragmentVisible = false;

    public OverlayPermissionFragment() {
    }

    /**
     * A fragment that the system recreates gets its listener in onAttach instead.
     */
    public static OverlayPermissionFragment newInstance(PermissionCallback listener) {
        Log.d(TAG, "newInstance: ");
        OverlayPermissionFragment fragment = new OverlayPermissionFragment();
        // Assigned directly on the new instance; onAttach later overwrites it if the attaching
        // context is a PermissionCallback.
        fragment.listener = listener;
        return fragment;
    }

    private void initViews(View fragmentView) {
        Log.d(TAG, "initViews: ");
        giveOverlayPermissionButton = fragmentView.findViewById(R.id.btnGiveOverlayPermission);
        giveOverlayPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mBtnGiveOverlayPermission.onClick: ");
                // A click that arrives while the fragment is not attached finds no activity, so it
                // does nothing.
                if (getActivity() != null && isAdded()) {
                    if (!PermissionUtils.checkDrawOverlayPermission(getActivity())) {
                        // Passes this fragment to the request; onActivityResult below checks the
                        // permission again when request code 10123 returns.
                        PermissionUtils.askDrawOverlayPermission(getActivity(), OverlayPermissionFragment.this);
                    } else {
                        // The permission is already there, so success is reported straight away
                        // and no settings screen is opened.
                        listener.onPermissionGranted();
                    }
                }
            }
        });

        descriptionView = fragmentView.findViewById(R.id.tvDrawOverOtherApps);
        // The text's format placeholder is filled with the application name.
        String descriptionText = String.format(getString(R.string.need_overlay_permission_text), getString(R.string.application_name));
        descriptionView.setText(descriptionText);

        phoneLockImage = fragmentView.findViewById(R.id.ivPhoneLock);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // request code used when asking for the draw overlay permission
        if (requestCode == 10123) {
            // The result code is not used; the permission is checked again, so the outcome depends
            // only on whether it is granted now.
            if (PermissionUtils.checkDrawOverlayPermission(getActivity())) {
                Log.i(TAG, "onActivityResult: Draw Overlay Permission is granted");
                listener.onPermissionGranted();
            } else {
                Log.e(TAG, "onActivityResult: Draw Overlay Permission is Not Granted");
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        View fragmentView = inflater.inflate(R.layout.fragment_overlay_permission, container, false);
        initViews(fragmentView);

        // The flag is true only after setUserVisibleHint(true). Because onPause clears it, a view
        // created again after a pause is not tinted until that hint arrives again.
        if (isFragmentVisible && getActivity() != null && getActivity() instanceof PermissionsActivity) {
            PermissionUtils.changeStatusBarColor(getActivity(), getResources().getColor(R.color.colorOverlayPermission));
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
        // Cleared so that a view recreated after this pause does not tint the status bar on a
        // stale hint.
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
        // Only records the flag; unlike the usage-stats page, the tint is applied in onCreateView
        // and not here.
        isFragmentVisible = isVisibleToUser;
    }
}

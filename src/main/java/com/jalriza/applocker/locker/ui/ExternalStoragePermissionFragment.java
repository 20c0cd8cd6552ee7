/*
 * One page of the permission pager, asking for read access to external storage and reporting the
 * result to a PermissionCallback. The grant button requests the permission when it is missing, or
 * reports success at once when it is already held. The request result arrives in
 * onRequestPermissionsResult, which calls onPermissionGranted or onPermissionRevoked. While the
 * page is visible inside a PermissionsActivity it gives the status bar its own color, tracked
 * through setUserVisibleHint and cleared in onPause.
 */
package com.jalriza.applocker.locker.ui;

import android.content.Context;
import android.content.pm.PackageManager;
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

public class ExternalStoragePermissionFragment extends Fragment {

    public static final String TAG = ExternalStoragePermissionFragment.class.getSimpleName();
    /**
     * Set by newInstance and replaced in onAttach when the host implements PermissionCallback;
     * both the grant button and the permission result report through it.
     */
    private PermissionCallback callback;
    private TextView descriptionText;
    private Button grantButton;
    private ImageView sdCardIcon;
    /**
     * Last value from setUserVisibleHint, reset in onPause; onCreateView reads it to color the
     * status bar when the page was marked visible before its view existed.
     */
    private boolean visibleToUser = false;

    /**
     * Use this factory method to create a new Instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment ExternalStoragePermissionFragment.
     */
    public static ExternalStoragePermissionFragment newInstance(PermissionCallback callback) {
        Log.d(TAG, "newInstance: ");
        ExternalStoragePermissionFragment fragment = new ExternalStoragePermissionFragment();
        // A fragment that the system recreates gets its callback in onAttach instead.
        fragment.callback = callback;
        return fragment;
    }

    /**
     * Initializes various views
     *
     * @param fragmentView Fragment's view
     */
    private void initViews(View fragmentView) {
        Log.d(TAG, "initViews: ");

        grantButton = fragmentView.findViewById(R.id.btnGiveExternalStoragePermission);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "mBtnGiveExternalStoragePermission.onClick: ");
                // Ignores clicks that arrive when the fragment has no activity or is no longer
                // added.
                if (getActivity() != null && isAdded()) {
                    // When the permission is already held, no request is made and the callback is
                    // told at once.
                    if (!PermissionUtils.checkPermissionReadExternalStorage(getActivity())) {
                        PermissionUtils
                                .askReadExternalStoragePermission(getActivity(),
                                        ExternalStoragePermissionFragment.this);
                    } else {
                        callback.onPermissionGranted();
                    }

                }
            }
        });

        descriptionText = fragmentView.findViewById(R.id.tvExternalStoragePermission);
        // The app name is formatted into the description text.
        String permissionExternalStorageText = String.format(getString(R.string.external_storage_permission_text),
                getString(R.string.application_name));
        descriptionText.setText(permissionExternalStorageText);

        sdCardIcon = fragmentView.findViewById(R.id.ivSDCard);
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach: ");
        super.onAttach(context);
        // A page that the system recreates reports to its new activity.
        if (context instanceof PermissionCallback) {
            callback = (PermissionCallback) context;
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
        View fragmentView = inflater.inflate(R.layout.fragment_external_storage_permission, container,
                false);

        initViews(fragmentView);

        // setUserVisibleHint can run before the view exists, so the color is applied here as well
        // once the view is built.
        if (visibleToUser && getActivity() != null && getActivity() instanceof PermissionsActivity) {
            PermissionUtils
                    .changeStatusBarColor(getActivity(), getResources().getColor(R.color.colorExternalStoragePermission));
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
        // Cleared on pause, so a later onCreateView does not recolor the bar until the pager marks
        // this page visible again.
        visibleToUser = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: requestCode: " + requestCode);
        switch (requestCode) {
            case 10125:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "onRequestPermissionsResult: Read External Storage Permission is granted");
                    callback.onPermissionGranted();
                } else {
                    Log.e(TAG, "onRequestPermissionsResult: Read External Storage is Not Granted");
                    callback.onPermissionRevoked();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: mIsFragmentVisibleToUser: " + visibleToUser);
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint: isVisibleToUser: " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;

        if (visibleToUser && getActivity() != null && getActivity() instanceof PermissionsActivity) {
            PermissionUtils
                    .changeStatusBarColor(getActivity(), getResources().getColor(R.color.colorExternalStoragePermission));
        }
    }
}

/*
 * Shows a success page that plays a Lottie animation once the page becomes visible, then tells the
 * PermissionCallback that permission is granted. onCreateView inflates the layout, loads the
 * animation and adds an animator listener whose end callback calls onPermissionGranted.
 * setUserVisibleHint(true), when the host is a PermissionsActivity, tints the status bar and
 * starts playback. The view has to be created before that hint arrives, because playback uses
 * successAnimationView. The listener comes from newInstance, or from onAttach when the context
 * implements PermissionCallback.
 */
package com.jalriza.applocker.locker.ui;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.jalriza.applocker.R;
import com.jalriza.applocker.callback.PermissionCallback;
import com.jalriza.applocker.locker.util.PermissionUtils;

public class PermissionSuccessFragment extends Fragment {
    public static final String TAG = PermissionSuccessFragment.class.getSimpleName();
    PermissionCallback listener;
    LottieAnimationView successAnimationView;
    /**
     * Set on each visibility hint; read only inside setUserVisibleHint.
     */
    private boolean isFragmentVisible = false;

    public PermissionSuccessFragment() {
    }

    public static PermissionSuccessFragment newInstance(PermissionCallback listener) {
        Log.d(TAG, "newInstance: ");
        PermissionSuccessFragment fragment = new PermissionSuccessFragment();
        fragment.listener = listener;
        return fragment;
    }

    private void initViews(View fragmentView) {
        Log.d(TAG, "initViews: ");
        successAnimationView = fragmentView.findViewById(R.id
                .successAnimationView);
        // Loads the animation from the raw resource named success.
        successAnimationView.setAnimation(R.raw.success);
        // Three repeats after the first pass make four passes in all. In REVERSE mode the passes
        // alternate forward and backward.
        successAnimationView.setRepeatCount(3);
        successAnimationView.setRepeatMode(LottieDrawable.REVERSE);
        // Left stopped here; playback starts only from setUserVisibleHint.
        successAnimationView.cancelAnimation();
        successAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "onAnimationEnd: ");
                // With three repeats this runs once, after the fourth pass, so the callback is
                // reached only when the whole animation has played.
                listener.onPermissionGranted();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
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
        // Marks the page as hidden at creation. With false the tint and playback branch is
        // skipped, so nothing touches successAnimationView before onCreateView sets it.
        setUserVisibleHint(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        View fragmentView = inflater.inflate(R.layout.fragment_permissions_success, container, false);
        initViews(fragmentView);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: ");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: getUserVisibleHint: " + getUserVisibleHint());
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint: isVisibleToUser: " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;

        // successAnimationView must already be set by onCreateView when true arrives, since it is
        // used here. Each true hint tints the bar and starts playback again, and each completed
        // playback calls onPermissionGranted.
        if (isFragmentVisible && getActivity() != null && getActivity() instanceof PermissionsActivity) {
            PermissionUtils.changeStatusBarColor(getActivity(), getResources().getColor(R.color.colorPermissionSuccess));
            successAnimationView.playAnimation();
        }
    }
}

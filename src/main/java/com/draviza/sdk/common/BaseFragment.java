package com.draviza.sdk.common;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Common base of the SDK's fragments. The three message helpers show a short Toast and do nothing
 * once the fragment has no activity.
 */
public class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    protected void showTip(String tip) {
        showShortToast(tip);
    }

    protected void showMessage(String message) {
        showShortToast(message);
    }

    /**
     * Package-private: SubmitQuestionFragment declares its own private showToast(String), which a
     * protected or public method here would not allow.
     */
    void showToast(String content) {
        showShortToast(content);
    }

    private void showShortToast(String text) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}

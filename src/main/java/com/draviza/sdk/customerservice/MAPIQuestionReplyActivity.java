/*
 * Shows one customer-service question with its conversation and lets the user answer, close the
 * question or rate a staff reply. onCreate takes the Question from the launching intent, fills the
 * list header from it and asks CustomerServiceClient for the replies. Each successful load
 * rebuilds the shared replies list that ReplyAdapter draws, then scrolls to its end. Sending a
 * reply clears the input and reloads the whole conversation instead of appending locally. Closing
 * goes through a confirm dialog and, on success, hides the input area and close button and
 * publishes event 110. A question whose status is already FINISHED starts with both hidden.
 */
package com.draviza.sdk.customerservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.Question;
import com.draviza.sdk.api.model.QuestionReply;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.customerservice.callback.CloseQuestionCallback;
import com.draviza.sdk.customerservice.callback.CustomerServiceCallback;
import com.draviza.sdk.customerservice.callback.QuestionRepliesCallback;
import com.draviza.sdk.core.CustomerServiceClient;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.UiUtils;
import com.draviza.sdk.support.ViewHolders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MAPIQuestionReplyActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,
        View.OnClickListener  {
    private Question question;

    private ReplyAdapter replyAdapter;
    private ListView listView;

    private View addressInfoLayout;

    private EditText inputContent;
    private View bottomLayout;
    private ImageView closeButton;



    public int[] filterCodes;
    /**
     * Maps the question's type code to a localized label for the header; filled in onCreate.
     */
    public HashMap<String, String> questionTypeNames;

    /**
     * Rebuilt in place on every successful load; the adapter and refreshReplies read it directly.
     */
    private List<QuestionReply> replies = new ArrayList<QuestionReply>();

    /**
     * When the scale is not 1.0, the configuration is reset to defaults so text ignores the system
     * font size. After that, later calls see 1.0 and skip the update.
     */
    @Override
    public Resources getResources() {
        // Ignore the system font scale
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1.0f) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_layout) {
            finish();
        } else if (id == R.id.send_button) {
            // Only an empty field is rejected; whitespace-only text passes TextUtils.isEmpty and
            // is submitted.
            String content = inputContent.getText().toString();
            if (TextUtils.isEmpty(content)) {
                showShortToast(getString(R.string.bbg_tips_feedback_content_can_not_empty));
            } else {
                // The question id comes from the intent extra read in onCreate; on success the
                // conversation is reloaded.
                CustomerServiceClient.getInstance().submitReply(this, question.getId(), content, new CustomerServiceCallback() {

                    @Override
                    public void onSuccess() {
                        onReplySent();
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        showShortToast(message);
                    }
                });
            }
        } else if (id == R.id.close_button) {
            showCloseDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the font-scale reset before the framework processes the change.
        if (newConfig.fontScale != 1.0f)
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        setContentView(R.layout.mapi_activity_question_reply_layout);

        inputContent = (EditText) findViewById(R.id.input_content_et);
        // Caps typed or pasted replies at 500 characters.
        inputContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        bottomLayout = findViewById(R.id.bottom_layout);
        closeButton = (ImageView) findViewById(R.id.close_button);

        this.filterCodes = new int[] { 0, 1, 2, 4, 6 };
        this.questionTypeNames = new HashMap<>();
        questionTypeNames.put("RECHARGE", getString(R.string.bbg_text_purchases_problem));
        questionTypeNames.put("ACCOUNT", getString(R.string.bbg_text_account_problem));
        questionTypeNames.put("RAIDERS", getString(R.string.bbg_text_game_strategy_problem));
        questionTypeNames.put("QUERY", getString(R.string.bbg_text_query_record_problem));
        questionTypeNames.put("SUGGEST", getString(R.string.bbg_text_suggestions_feedback));
        questionTypeNames.put("BUG", getString(R.string.bbg_text_bug_problem));
        questionTypeNames.put("OTHERS", getString(R.string.bbg_text_other_problem));

        // When the intent has no question extra, a toast is shown and the activity finishes before
        // the list is set up.
        Intent data = getIntent();
        if (data != null) {
            question = (Question) data.getSerializableExtra("question");
            if (question == null) {
                UiUtils.showToast(this, "invalid data");
                finish();
                return;
            }
        }

        listView = (ListView) findViewById(R.id.listview);
        ViewGroup header = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.mapi_view_head_question_reply_list, listView, false);
        // The header takes list position 0, so reply i sits at position i + 1. It is added before
        // setAdapter, which older ListView versions require.
        listView.addHeaderView(header);

        replyAdapter = new ReplyAdapter();
        listView.setAdapter(replyAdapter);
        listView.setOnItemClickListener(this);

        // question status 处理
        if ("FINISHED".equals(question.getStatus())) {
            // A FINISHED question starts in the state a successful closeQuestion leaves behind: no
            // input area and no close button.
            bottomLayout.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        }

        bindQuestionInfo();
        loadReplies(question.getId());
    }

    /**
     * Because of the header, setSelection(replies.size()) lands on the last reply. With 3 replies
     * the rows are header 0 and replies 1 to 3, so position 3 is the newest.
     */
    private void refreshReplies() {
        replyAdapter.notifyDataSetChanged();
        listView.setSelection(replies.size());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Looks up the header views through the activity; if the layout is not found, nothing is
     * bound. The type label is looked up in questionTypeNames by the question's type code.
     */
    private void bindQuestionInfo() {
        addressInfoLayout = findViewById(R.id.address_info_layout);
        if (addressInfoLayout != null) {
            String typeName = questionTypeNames.get(question.getType());
            TextView contentTv = (TextView) addressInfoLayout.findViewById(R.id.content_tv);
            TextView questionTypeTv = (TextView) addressInfoLayout.findViewById(R.id.question_type_tv);
            TextView timeTv = (TextView) addressInfoLayout.findViewById(R.id.time_tv);

            contentTv.setText(question.getContent());
            questionTypeTv.setText("[ " + typeName + " ]");
            timeTv.setText(question.getCreateTime());
        }
    }

    /**
     * Rather than adding the sent text locally, the whole conversation is fetched again and
     * replaces the list.
     */
    private void onReplySent() {
        inputContent.setText("");
        loadReplies(question.getId());
    }

    /**
     * The negative button has an empty handler, so it only closes the dialog; only OK leads to
     * closeQuestion.
     */
    private void showCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.bbg_text_close_feedback_confirm));
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                closeQuestion();
            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        builder.create().show();
    }

    /**
     * The rating is rounded to whole stars: 2.5 becomes 3, and anything below 0.5 becomes 0. A
     * score of 0 keeps the dialog open with a prompt instead of sending a rating.
     */
    private void showRatingDialog(final QuestionReply reply) {
        final RatingDialog dialog = new RatingDialog(this);
        dialog.setRatingListener(new RatingDialog.RatingListener() {
            @Override
            public void onRated(float rating) {
                int ratingStars = Math.round(rating);
                DebugLog.log(ratingStars + " ratingStars in id:" + reply.getId() + ",questionId:" + reply.getQuestionId() + ",userId:" + reply.getUserId() );
                if (ratingStars == 0) {
                    Toast toast = Toast.makeText(MAPIQuestionReplyActivity.this, R.string.bbg_rating_dialog_text, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // The star count shows in the list immediately, before the account check and
                    // the network call; without a user it is taken back.
                    reply.setStars(ratingStars);
                    replyAdapter.notifyDataSetChanged();

                    dialog.dismiss();

                    MAPIUser currentUser = PreferenceStore.getCurrentLoginUser(MAPIQuestionReplyActivity.this);
                    if (currentUser == null || TextUtils.isEmpty(currentUser.getId())) {
                        reply.setStars(0);
                        replyAdapter.notifyDataSetChanged();
                        showShortToast(getString(R.string.bbg_tips_account_exception));
                        return;
                    }

                    // The request carries the logged-in user's token; no callback is passed, so
                    // nothing here reacts to its result.
                    CustomerServiceClient.getInstance().rateReply(MAPIQuestionReplyActivity.this, reply.getId(), ratingStars, currentUser.getToken());
                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        }).show();
    }

    protected void showShortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns early without a question. On success the screen switches to the layout used for
     * finished questions and event 110 is published.
     */
    private void closeQuestion() {
        if (question == null) {
            return;
        }

        CustomerServiceClient.getInstance().closeQuestion(this, question.getId(), new CloseQuestionCallback() {
            @Override
            public void onSuccess() {
                showShortToast(getString(R.string.bbg_tips_feedback_close_success));
                bottomLayout.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);

                EventPublisher.instance().publish(110);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                showShortToast(message);
            }
        });
    }

    /**
     * Draws each reply from the shared replies list; getItem returns the position rather than the
     * reply object.
     */
    public class ReplyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final QuestionReply reply = replies.get(i);
            // Rows are recycled, so both layouts' visibility is set on every bind. This keeps a
            // reused row from showing the side used by its previous reply.
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.mapi_item_question_replay_list, null);
            }

            RelativeLayout leftLayout = ViewHolders.get(view, R.id.left_layout);
            TextView leftMsgTv = ViewHolders.get(view, R.id.left_msg_tv);

            RelativeLayout rightLayout = ViewHolders.get(view, R.id.right_layout);
            TextView rightMsgTv = ViewHolders.get(view, R.id.right_msg_tv);

            TextView leftTimeTv = ViewHolders.get(view, R.id.left_time_tv);
            TextView rightTimeTv = ViewHolders.get(view, R.id.right_time_tv);
            TextView leftTimeRatingTx = ViewHolders.get(view, R.id.left_time_ratingTx);
            RatingBar ratingBar = ViewHolders.get(view, R.id.left_time_ratingBar);
            final View leftRatingLayout = ViewHolders.get(view, R.id.left_rating_layout);


            // fromUser 0 is drawn on the right side. Every other value, not only 1, is drawn on
            // the left, with the manager account in the rating caption.
            if (reply.getFromUser() == 0) {
                leftLayout.setVisibility(View.GONE);
                rightLayout.setVisibility(View.VISIBLE);
                rightMsgTv.setText(reply.getContent());
                rightTimeTv.setText(reply.getCreateTime());
            } else {
                leftLayout.setVisibility(View.VISIBLE);
                rightLayout.setVisibility(View.GONE);
                leftTimeRatingTx.setText( getString(R.string.bbg_rating_dialog_star_text, reply.getManagerAccount()));
                leftMsgTv.setText(reply.getContent());
                leftTimeTv.setText(reply.getCreateTime());
            }
            ratingBar.setRating(reply.getStars());
            // Rating opens only for a reply with fromUser exactly 1 and no stars yet. A reply that
            // already has a score, whether loaded or just set, cannot be rated again.
            leftRatingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reply.getStars() == 0 && reply.getFromUser() == 1) {
                        showRatingDialog(reply);
                    }
                }
            });
            return view;
        }
    }

    /**
     * A null array keeps the current list but still refreshes it. Otherwise the list is cleared
     * and rebuilt, so reloading never duplicates rows. Missing keys fall back to the org.json
     * defaults of 0 and the empty string.
     */
    private void loadReplies(long questionId) {
        CustomerServiceClient.getInstance().loadReplies(this, questionId, new QuestionRepliesCallback() {
            @Override
            public void onSuccess(JSONArray array) {
                if (array != null) {
                    replies.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);

                        long id = object.optLong("id");
                        long questionId = object.optLong("questionId");
                        String content = object.optString("content");
                        String userId = object.optString("userId");
                        String createTime = object.optString("createdTime");
                        String userName = object.optString("userName");
                        int fromUser = object.optInt("fromUser");
                        int stars = object.optInt("star");
                        String managerAccount = object.optString("managerAccount");

                        QuestionReply reply = new QuestionReply();
                        reply.setId(id);
                        reply.setQuestionId(questionId);
                        reply.setContent(content);
                        reply.setCreateTime(createTime);
                        reply.setUserId(userId);
                        reply.setUserName(userName);
                        reply.setFromUser(fromUser);
                        reply.setStars(stars);
                        reply.setManagerAccount(managerAccount);
                        replies.add(reply);
                    }
                }
                refreshReplies();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                showShortToast(message);
            }
        });
    }

    protected void showLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}

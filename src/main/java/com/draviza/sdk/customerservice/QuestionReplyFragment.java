/*
 * Shows the logged-in user's customer-service questions in a list, built from the JSON array that
 * CustomerServiceClient returns. The list loads when the view is created and again whenever the
 * receiver gets event 110 or 101. Tapping a row opens MAPIQuestionReplyActivity with that
 * question. The delete icon asks for confirmation, removes the row at once, then calls the server,
 * and puts the row back at its old index if there is no user or the server refuses. The questions
 * list is shared by the adapter, the load callback and the delete path, and its size decides
 * whether the empty label shows.
 */
package com.draviza.sdk.customerservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.Question;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.core.CustomerServiceClient;
import com.draviza.sdk.customerservice.callback.DeleteCallback;
import com.draviza.sdk.customerservice.callback.QuestionListCallback;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ViewHolders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own row-click listener; onCreateView registers it on the ListView.
 */
public class QuestionReplyFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private TextView questionTextView;
    private ListView questionListView;
    private QuestionAdapter adapter;

    /**
     * Created anew in each onCreateView, so it is null before the first view exists; the adapter
     * reads it by position, so a row's position is its list index.
     */
    private List<Question> questions;

    MAPICustomerServiceActivity activity;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other host, so
        // this fragment can only live inside MAPICustomerServiceActivity.
        activity = (MAPICustomerServiceActivity) context;
    }

    private BaseReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reload the question list whenever either event is posted
        receiver = new BaseReceiver() {

            @Subscribe(event = 110)
            void onQuestionsChanged() {
                loadQuestions();
            }

            @Subscribe(event = 101)
            void onQuestionsRefresh() {
                loadQuestions();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout's root params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.bbg_fragment_question_reply_layout, null, false);
        // A fresh empty list per view means rows from an earlier view are dropped until the new
        // load returns.
        questions = new ArrayList<>();
        questionTextView = view.findViewById(R.id.question_tv);
        questionListView = view.findViewById(R.id.question_list_view);
        adapter = new QuestionAdapter();
        questionListView.setAdapter(adapter);
        questionListView.setOnItemClickListener(this);

        // The load only starts the request; rows appear later, when onSuccess fills the list and
        // notifies the adapter.
        loadQuestions();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is built in onCreate, so it is detached here to stop events from reloading
        // a destroyed fragment.
        if (receiver != null) {
            receiver.detach();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside the current list does nothing, for example after a delete has shrunk
        // it.
        if (position >= 0 && position < questions.size()) {
            Question question = questions.get(position);
            question.getUnreadReply();

            Intent intent = new Intent(activity, MAPIQuestionReplyActivity.class);
            // This putExtra overload takes a Serializable or Parcelable, so Question must be one
            // of them for the extra to compile.
            intent.putExtra("question", question);
            startActivity(intent);
        }
    }

    public class QuestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (questions == null) {
                return 0;
            } else {
                return questions.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (questions == null) {
                return 0;
            }
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so a row's id changes once an earlier row is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Question question = questions.get(position);
            View view = convertView;

            // A recycled row view is reused as is; only a missing one is inflated.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.mapi_item_question_list, null);
            }

            final ImageView imageView = ViewHolders.get(view, R.id.new_flag_iv);
            TextView contentTextView = ViewHolders.get(view, R.id.content_tv);
            TextView timeTextView = ViewHolders.get(view, R.id.time_tv);
            ImageView deleteIV = ViewHolders.get(view, R.id.delete_iv);
            TextView statusTv = ViewHolders.get(view, R.id.status_tv);

            // Only a count of exactly 1 shows the flag, so 0 or 2 hide it.
            boolean isNew = question.getUnreadReply() == 1;

            if (isNew) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            contentTextView.setText(question.getContent());
            timeTextView.setText(question.getCreateTime());
            // The three known status codes map to strings; any other value, including the empty
            // string org.json gives for a missing "status", shows blank text.
            statusTv.setText("UNDEALED".equals(question.getStatus()) ? getString(R.string.bbg_text_no_reply_status) :
                    "REPLYED".equals(question.getStatus()) ? getString(R.string.bbg_text_replied_status) :
                            "FINISHED".equals(question.getStatus()) ? getString(R.string.bbg_text_feedback_closed_status) : "");

            deleteIV.setClickable(true);
            // The listener is set on every bind because row views are recycled, so a reused row
            // deletes the question now shown in it, not its earlier one.
            deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(question);
                }
            });

            return view;
        }
    }

    private void loadQuestions() {
        // Loading needs a stored user with a non-empty id; without one a message shows and the
        // list stays as it was.
        MAPIUser currentUser = PreferenceStore.getCurrentLoginUser(activity);
        if (currentUser == null || TextUtils.isEmpty(currentUser.getId())) {
            showMessage(getString(R.string.bbg_tips_account_exception));
            return;
        }

        CustomerServiceClient.getInstance().loadQuestionList(activity, currentUser, new QuestionListCallback() {
            @Override
            public void onSuccess(JSONArray array) {
                // A null array keeps the old rows, but the empty label and the adapter are still
                // refreshed below.
                if (array != null) {
                    // Clearing first makes each successful load replace the whole list rather than
                    // append to it.
                    questions.clear();
                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject obj = array.optJSONObject(i);
                        // The opt getters fall back to defaults for missing keys: 0 for id and
                        // unreadReply, and an empty string for the text fields, so a missing
                        // unreadReply shows no flag.
                        long id = obj.optLong("id");
                        String content = obj.optString("content");
                        String picUrl = obj.optString("picUrl");
                        String createTime = obj.optString("createdTime");
                        String title = obj.optString("title");
                        String status = obj.optString("status");
                        String userId = obj.optString("userId");
                        String type = obj.optString("type");
                        int unreadReply = obj.optInt("unreadReply");

                        Question question = new Question();
                        question.setId(id);
                        question.setContent(content);
                        question.setImgUrl(picUrl);
                        question.setCreateTime(createTime);
                        question.setTitle(title);
                        question.setStatus(status);
                        question.setUserId(userId);
                        question.setType(type);
                        question.setUnreadReply(unreadReply);
                        questions.add(question);
                    }
                }

                if (questions.size() == 0) {
                    questionTextView.setVisibility(View.VISIBLE);
                } else {
                    questionTextView.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                // On failure only the message shows; the list and label keep their last state.
                showMessage(errorMessage);
            }
        });
    }

    private void confirmDelete(final Question question) {
        new AlertDialog.Builder(activity).
                setMessage(getResources().getString(R.string.bbg_text_remove_feedback_confirm)).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed locally before the server call and put back if
                        // the server refuses.
                        final int index = questions.indexOf(question);
                        // remove(Object) finds the question by equals, the same match indexOf used
                        // to find the saved index.
                        questions.remove(question);
                        adapter.notifyDataSetChanged();

                        // The empty label shows once the last row is gone; a refused delete
                        // hides it again.
                        if (questions.size() == 0) {
                            questionTextView.setVisibility(View.VISIBLE);
                        }

                        // The index saved before removal lets a refused delete put the row back
                        // where it was.
                        deleteQuestion(question, index);
                    }
                }).
                setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).
                show();
    }

    /**
     * Needs the same logged-in user as loading; without one, nothing is sent and the question is
     * put back in the list.
     */
    private void deleteQuestion(final Question question, final int index) {

        MAPIUser currentUser = PreferenceStore.getCurrentLoginUser(activity);
        if (currentUser == null || TextUtils.isEmpty(currentUser.getId())) {
            // Clamping keeps the insert in range if the list shrank in the meantime: a question
            // removed from index 3 of a list now holding 2 rows goes back at index 2, the end.
            questions.add(Math.min(index, questions.size()), question);
            // The list now holds at least this row, so the empty label is hidden.
            questionTextView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            showMessage(getString(R.string.bbg_tips_account_exception));
            return;
        }

        CustomerServiceClient.getInstance().deleteQuestion(activity, question.getId(), currentUser, new DeleteCallback() {
            @Override
            public void onSuccess() {
                showMessage(getString(R.string.bbg_tips_feedback_remove_success));
                // The row was already removed when the user confirmed, so this only redraws the
                // list.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                // Same clamped re-insert as when no user is logged in, for example index 0 when
                // the list is now empty.
                questions.add(Math.min(index, questions.size()), question);
                questionTextView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                showMessage(errorMessage);
            }
        });
    }
}

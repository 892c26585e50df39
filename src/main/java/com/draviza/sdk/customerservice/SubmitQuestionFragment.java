/*
 * Shows a form where the user picks a question type, enters up to 200 characters, attaches photos,
 * and sends everything through CustomerServiceClient.submitFeedback. Role and server fields come
 * from the fragment arguments or, failing that, from the stored role info. A picked image is
 * resolved to a File on a worker thread, which posts messages to UploadHandler on the main thread.
 * The handler requests STS credentials, builds an OSSClient and uploads the file, and the upload
 * callback posts back the local path and remote URL, which PhotoAdapter stores as "local@remote".
 * On submit, getImageUrls joins the remote parts with ";", and a successful submit resets the
 * form.
 */
package com.draviza.sdk.customerservice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.config.Endpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.core.CustomerServiceClient;
import com.draviza.sdk.customerservice.callback.CredentialsCallback;
import com.draviza.sdk.customerservice.callback.FeedbackCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.support.FileHelper;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ScreenUtils;
import com.draviza.sdk.support.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubmitQuestionFragment extends BaseFragment implements View.OnClickListener {
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    /**
     * Indexed by selectedIndex; the dialog can select only the five entries named in
     * questionTypeIndexes.
     */
    public String[] questionTypes;
    private String content;
    private TextView questionTypeText;
    private View questionTypeLayout;
    private Button submitButton;
    private EditText contentInput;
    /**
     * Index into questionTypes, or 7 while no type is chosen; submitQuestion refuses to send while
     * it is 7.
     */
    private int selectedIndex;
    MAPICustomerServiceActivity activity;
    /**
     * Parallel to questionTypeLabels: dialog row which selects
     * questionTypes[questionTypeIndexes[which]], for example row 3 gives index 4, which is
     * SUGGEST.
     */
    public int[] questionTypeIndexes;

    public String[] questionTypeLabels;

    /**
     * The same code identifies both the image-pick activity result and the permission result.
     */
    private static final int PICK_PHOTO_REQUEST = 2001;

    private RecyclerView photoRecyclerView;
    private ArrayList<String> photoPaths;
    private PhotoAdapter photoAdapter;
    private OSSClient ossClient;
    private OSSCredentialProvider credentialProvider;
    private ClientConfiguration clientConfig;

    public static final int PICK_PHOTO_REQUEST_PUBLIC = 2001;
    private UploadHandler uploadHandler;

    /**
     * Message codes passed from the picker thread and the upload callback to UploadHandler.
     */
    private final int MSG_FILE_TOO_LARGE = -1;
    private final int MSG_UPLOAD_FILE = 0;
    private final int MSG_PICK_STARTED = 1;
    private final int MSG_FILE_UNREADABLE = 2;
    private final int MSG_UPLOAD_DONE = 11;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick whose result intent is not null reaches handlePickedImage; a
        // cancelled pick does nothing.
        if(resultCode == Activity.RESULT_OK && requestCode == PICK_PHOTO_REQUEST && data!=null){
            Uri uri = data.getData();
            handlePickedImage(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MAPICustomerServiceActivity; this field is then used as
        // the Context throughout.
        activity = (MAPICustomerServiceActivity)context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.question_type_layout) {
            showQuestionTypeDialog();
        } else if (id == R.id.submit_button) {
            submitQuestion();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are used unless roleId or serverId is exactly the empty string; a missing key
        // yields null, which is not equal to "", so it also takes this branch.
        if (getArguments() != null && !"".equals(getArguments().getString("roleId")) && !"".equals(getArguments().getString("serverId"))) {
            this.roleId = getArguments().getString("roleId");
            this.roleName = getArguments().getString("roleName");
            this.serverId = getArguments().getString("serverId");
            this.serverName = getArguments().getString("serverName");
        } else {
            // Falls back to the stored role; if no role is stored, all four fields stay null.
            RoleInfo roleInfo = PreferenceStore.getRoleInfo(activity);
            if (roleInfo != null) {
                this.roleId = roleInfo.getRoleId();
                this.roleName = roleInfo.getRoleName();
                this.serverId = roleInfo.getZoneId();
                this.serverName = roleInfo.getZoneName();
            }
        }
        // The handler is created here on the main thread, so the messages it receives are handled
        // there.
        uploadHandler = new UploadHandler();
        initOssClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view;
        boolean isPortrait = ScreenUtils.isPortrait(activity);
        if (isPortrait){
            view = inflater.inflate(R.layout.bbg_fragment_question_layout, null, false);
        }else{
            view = inflater.inflate(R.layout.bbg_fragment_question_landscape_layout, null, false);
        }
        // 7 means no question type has been chosen yet
        this.selectedIndex = 7;
        // The five labels shown in the type dialog, in the same order as questionTypeIndexes.
        this.questionTypeLabels = new String[]{getString(R.string.bbg_text_purchases_problem), getString(R.string.bbg_text_account_problem), getString(R.string.bbg_text_game_strategy_problem), getString(R.string.bbg_text_suggestions_feedback), getString(R.string.bbg_text_other_problem)};
        this.questionTypeIndexes = new int[]{0, 1, 2, 4, 6};
        // Seven keys sent to the server, at indexes 0-6; 7 falls outside this array, which is why
        // it can serve as the unset marker.
        this.questionTypes = new String[]{"RECHARGE", "ACCOUNT", "RAIDERS", "QUERY", "SUGGEST", "BUG", "OTHERS"};
        this.questionTypeText = view.findViewById(R.id.question_type_tv);
        this.questionTypeLayout = view.findViewById(R.id.question_type_layout);
        this.questionTypeLayout.setOnClickListener(this);
        this.submitButton = view.findViewById(R.id.submit_button);
        this.submitButton.setOnClickListener(this);
        this.contentInput = view.findViewById(R.id.input_content_et);
        this.contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        this.questionTypeText.setText(getString(R.string.mapi_question_choose_question_type));
        photoRecyclerView = view.findViewById(R.id.add_photo_list);
        initPhotoList();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes pending picker and upload messages so they do not reach views that are being
        // destroyed, and asks HttpManager to cancel its requests.
        uploadHandler.removeCallbacksAndMessages(null);
        HttpManager.getInstance().cancelAllRequest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the photo request code.
        if (requestCode != PICK_PHOTO_REQUEST) {
            return;
        }

        // If the permission is denied and shouldShowRequestPermissionRationale returns false, the
        // user is sent to the app's settings screen; in every other case the picker is opened.
        if (grantResults[0] == PackageManager.PERMISSION_DENIED){
            if (!shouldShowRequestPermissionRationale(permissions[0])){
                showPermissionSettingsDialog(PICK_PHOTO_REQUEST);
            }else{
                retryOpenPhotoPicker();
            }
        }else {
            openPhotoPicker();
        }
    }

    private void showQuestionTypeDialog() {
        // which is the row in questionTypeLabels; it is mapped through questionTypeIndexes rather
        // than used directly as a questionTypes index.
        new AlertDialog.Builder(activity).setItems(this.questionTypeLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                questionTypeText.setText(questionTypeLabels[which]);
                selectedIndex = questionTypeIndexes[which];
            }
        }).show();
    }

    private void submitQuestion() {
        // 7 is the unset marker assigned in onCreateView and resetForm.
        if (selectedIndex == 7) {
            showTip(getString(R.string.mapi_question_choose_question_type));
            return;
        }
        this.content = contentInput.getText().toString().trim();
        // Because of trim(), input that contains only whitespace ends up empty and is rejected.
        if ("".equals(content) || content == null) {
            showTip(getString(R.string.bbg_tips_feedback_content_can_not_empty));
            return;
        }else{
            LoadingManager.getInstance().show(activity);
            // The loading indicator shown above is hidden in both callbacks. Photo URLs are sent
            // as one string built by getImageUrls, and the empty add slot contributes no URL to
            // it.
            CustomerServiceClient.getInstance().submitFeedback(activity, questionTypes[selectedIndex], content, getImageUrls(photoAdapter.getData()), roleId, roleName, serverId, serverName, new FeedbackCallback() {
                @Override
                public void onSuccess() {
                    LoadingManager.getInstance().hide();
                    resetForm();
                    EventPublisher.instance().publish(101);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    LoadingManager.getInstance().hide();
                    showTip(message);
                }
            });
        }
    }

    private void retryOpenPhotoPicker() {
        // Called both by the add slot and after the permission result.
        openPhotoPicker();
    }

    private void hideKeyboard(){
        // Hides the soft keyboard through the decor view's window token, so it works whichever
        // view currently has focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    private void initOssClient() {
        clientConfig = new ClientConfiguration();
        // Timeouts are in milliseconds: 15 * 1000 is 15 seconds.
        clientConfig.setConnectionTimeout(15 * 1000);
        clientConfig.setSocketTimeout(15 * 1000);
        clientConfig.setMaxConcurrentRequest(5);
        // Allows up to two retries of a failed request.
        clientConfig.setMaxErrorRetry(2);
        // For an endpoint given as an IP address the client names the bucket only in this Host
        // header, which takes OSS's own form: bucket.host.
        clientConfig.setIpWithHeader(Endpoints.OSS_BUCKET + "." + Uri.parse(getString(R.string.bbg_oss_endpoint)).getHost());
        OSSLog.enableLog();
    }

    private void initPhotoList() {
        // The list starts with one empty string, the add slot that opens the picker; setData hands
        // this same list object to the adapter.
        photoPaths = new ArrayList<>();
        photoPaths.add("");
        // Three columns, the same number as maxPhotos in PhotoAdapter.
        GridLayoutManager photoLayout = new GridLayoutManager(activity, 3);
        photoRecyclerView.setLayoutManager(photoLayout);
        photoAdapter = new PhotoAdapter(new PhotoActionListener() {
            @Override
            public void onAddClick() {
                retryOpenPhotoPicker();
            }

            @Override
            public void onPhotoClick(int pressedPosition) {
            }
        });

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Enables dragging in every direction and passes no swipe flags, so onSwiped is
                // never needed.
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // No headers are used, so adapter positions equal list indexes. A move is allowed
                // when neither end is the last slot, or when the last slot holds a photo because
                // the list is full. With [a, b, ""], dragging a onto b swaps them, but dragging b
                // onto index 2 is refused because that would displace the empty add slot.
                int fromPosition = source.getAdapterPosition();
                int targetPosition = target.getAdapterPosition();
                // the trailing empty "add" slot must stay last
                if (fromPosition != photoAdapter.getData().size() - 1 && targetPosition != photoAdapter.getData().size() - 1){
                    photoAdapter.getData().add(targetPosition, photoAdapter.getData().remove(fromPosition));
                    photoAdapter.notifyItemMoved(fromPosition, targetPosition);
                    return true;
                }else if (!StringUtils.isEmpty(photoAdapter.getData().get(photoAdapter.getData().size()-1))) {
                    photoAdapter.getData().add(targetPosition, photoAdapter.getData().remove(fromPosition));
                    photoAdapter.notifyItemMoved(fromPosition, targetPosition);
                    return true;
                }else{
                    return false;
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            }
        });
        itemTouchHelper.attachToRecyclerView(photoRecyclerView);

        photoRecyclerView.setAdapter(photoAdapter);
        // setData runs after the adapter is attached, and its notifyDataSetChanged draws the
        // initial add slot.
        photoAdapter.setData(photoPaths);
    }

    /**
     * Returns the form to its starting state: no type chosen, text cleared, and the photo list
     * reduced to a single empty add slot.
     */
    private void resetForm() {
        selectedIndex = 7;
        questionTypeText.setText(getString(R.string.mapi_question_choose_question_type));
        contentInput.getText().clear();

        photoAdapter.clearData();
        photoAdapter.addItem(0, "");
        photoAdapter.notifyDataSetChanged();
    }

    private void showToast(String content){
        Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
    }

    private void handlePickedImage(final Uri uri) {
        // Resolving the file runs off the main thread, and its results go back only as messages to
        // uploadHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_PICK_STARTED;
                uploadHandler.sendMessage(message);
                File file = FileHelper.getFileFromUri(uri, activity);
                if (file != null) {
                    // 2 * 1024 * 1024 bytes is 2 MiB; a larger file is refused and not uploaded.
                    if (file.length() > 2 * 1024 * 1024) {
                        message = new Message();
                        message.what = MSG_FILE_TOO_LARGE;
                        uploadHandler.sendMessage(message);
                    }else {
                        message = new Message();
                        message.what = MSG_UPLOAD_FILE;
                        // Only the path string is passed across threads; UploadHandler hands it to
                        // uploadPhoto.
                        message.obj = file.getPath();
                        uploadHandler.sendMessage(message);
                    }
                }else{
                    message = new Message();
                    message.what = MSG_FILE_UNREADABLE;
                    uploadHandler.sendMessage(message);
                }
            }
        }).start();
    }

    private void uploadPhoto(final String localPath) {
        // The upload needs a logged-in user with a non-empty id, which is used both to request
        // credentials and in the object key.
        final MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
        if(user!=null && !TextUtils.isEmpty(user.getId())) {
            CustomerServiceClient.getInstance().getCredentials(activity, user, new CredentialsCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // optString returns "" for a missing key. The provider and OSSClient are
                    // rebuilt on every upload from these credentials, using the clientConfig
                    // prepared in initOssClient.
                    String securityToken = data.optString("securityToken");
                    String accessKeySecret = data.optString("accessKeySecret");
                    String accessKeyId = data.optString("accessKeyId");
                    credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
                    ossClient = new OSSClient(activity, activity.getString(R.string.bbg_oss_endpoint), credentialProvider, clientConfig);
                    // Nothing is inserted between dir, the user id and the timestamp file name, so
                    // the object key is exactly their concatenation.
                    String dir = String.format(Endpoints.SERVICES_PATH_FORMAT, SdkManager.getInstance().getGameId());
                    String userId = user.getId();
                    String photoName = System.currentTimeMillis() + ".jpg";
                    uploadImage(dir+userId+photoName, localPath);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    // The indicator shown by UploadHandler must be hidden here, because no upload
                    // will follow.
                    showTip(message);
                    LoadingManager.getInstance().hide();
                }
            });
        }else{
            showTip(getString(R.string.bbg_tips_account_exception));
            LoadingManager.getInstance().hide();
        }
    }

    public void uploadImage(String object, final String localFile) {
        // Both early exits hide the loading indicator shown by UploadHandler, because no
        // completion callback will follow.
        if (object.equals("")) {
            Log.w("AsyncPutImage", "ObjectNull");
            LoadingManager.getInstance().hide();
            return;
        }

        if (!(new File(localFile)).exists()) {
            Log.w("AsyncPutImage", "FileNotExist");
            Log.w("LocalFile", localFile);
            LoadingManager.getInstance().hide();
            return;
        }

        // Puts the local file into the Endpoints.OSS_BUCKET bucket under the full key built in
        // uploadPhoto.
        PutObjectRequest put = new PutObjectRequest(Endpoints.OSS_BUCKET, object, localFile);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Integer percent: 512 of 2048 bytes gives 25.
                long progress = 100 * currentSize / totalSize;
            }
        });

        // The results reach the views only through uploadHandler, which runs them on the main
        // thread.
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("Object", request.getObjectKey());
                Log.d("ImagePath=", Endpoints.IMAGE_BASE_URL+request.getObjectKey());
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                Log.d("UploadFilePath", request.getUploadFilePath());
                // The public URL is the image base URL plus the object key; it is sent with the
                // local path so the adapter can store both.
                String imageUrl = Endpoints.IMAGE_BASE_URL+request.getObjectKey();
                Message msg = new Message();
                msg.what = MSG_UPLOAD_DONE;
                msg.obj = new String[]{localFile, imageUrl};
                uploadHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // On failure the loading indicator is hidden and the user told; the photo slot
                // stays as it was.
                LoadingManager.getInstance().hide();
                // The tip is posted so that it is shown on the handler's main thread.
                uploadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTip(getString(R.string.bbg_tips_upload_image_failed));
                    }
                });
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    // entries are stored as "localPath@remoteUrl"; collects the remote urls
    private String getImageUrls(List<String> photoPaths){
        // An entry "local@remote" contributes its second @-separated part, remote; empty add slots
        // fail the length check and are skipped.
        if (photoPaths != null && photoPaths.size() > 0){
            ArrayList<String> urls = new ArrayList<>();
            for (int i = 0; i < photoPaths.size(); i++) {
                if (photoPaths.get(i) != null && photoPaths.get(i).length() > 0 && photoPaths.get(i).split("@").length>0){
                    urls.add(photoPaths.get(i).split("@")[1]);
                }
            }
            return StringUtils.join(urls, ";");
        }
        return "";
    }

    public void openPhotoPicker() {
        // Hides the keyboard so it does not stay over the picker. If no app handles ACTION_PICK,
        // startActivityForResult throws, and a message is shown instead.
        hideKeyboard();
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_PHOTO_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("Photo App not found");
        }
    }

    private void showPermissionSettingsDialog(final int requestCode) {
        new AlertDialog.Builder(activity).setMessage(getString(R.string.bbg_text_open_permission))
                .setPositiveButton(getString(R.string.bbg_text_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in the system settings, where the
                        // permission can be granted by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:"+activity.getPackageName()));
                        startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(getString(R.string.bbg_text_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showToast(getString(R.string.bbg_text_can_not_upload_photo));
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Constructed in onCreate without a Looper argument, so it uses the main thread's looper;
     * every view and adapter change requested by the worker thread or the upload callback goes
     * through it.
     */
    private class UploadHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_FILE_TOO_LARGE:
                    showTip(getString(R.string.bbg_tips_upload_image_too_large));
                    break;
                case MSG_UPLOAD_FILE:
                    // The indicator shown here is hidden by MSG_UPLOAD_DONE or by the failure
                    // paths in uploadPhoto and uploadImage.
                    LoadingManager.getInstance().show(activity);
                    uploadPhoto(msg.obj.toString());
                    break;
                case MSG_FILE_UNREADABLE:
                    showTip(getString(R.string.bbg_tips_unable_obtain_image));
                    break;
                case MSG_UPLOAD_DONE:
                    LoadingManager.getInstance().hide();
                    // data[0] is the local path and data[1] the remote URL, as packed in
                    // uploadImage's success callback.
                    String [] data = (String[]) msg.obj;
                    photoAdapter.replacePhoto(data[0], data[1]);
                    photoRecyclerView.requestFocus();
                    break;
            }
        }
    }

    /**
     * Each entry is either "" for the add slot or "local@remote" for an uploaded photo;
     * replacePhoto and the delete button keep one empty slot last while fewer than maxPhotos
     * photos are stored.
     */
    class PhotoAdapter extends HeaderFooterAdapter<String>{
        /**
         * Set when a slot is tapped and read later by replacePhoto, so the upload result lands in
         * the slot that was tapped before the picker opened.
         */
        private int pressedPosition;
        private PhotoViewHolder pressedViewHolder;
        private final int maxPhotos = 3;
        private PhotoActionListener listener;

        public PhotoAdapter(PhotoActionListener listener) {
            this.pressedPosition = RecyclerView.NO_POSITION;
            this.listener = listener;
        }

        /**
         * With [""], the count 1 is below 3, so the entry becomes a photo, a new empty slot is
         * appended at index 1, and both positions are refreshed. With [p1, p2, ""], the count is
         * 3, so the last slot becomes a photo, no add slot remains, and only that slot is redrawn.
         */
        public void replacePhoto(String localPath, String remotePath){
            getData().set(pressedPosition, (localPath + "@" + remotePath));
            pressedViewHolder.photoView.setTag(R.string.local_url, localPath);
            if (getItemCount() < maxPhotos) {
                notifyItemInserted(getItemCount());
                items.add(getItemCount(), "");
                notifyItemRangeChanged(pressedPosition, 2);
            } else {
                notifyItemChanged(pressedPosition);
            }
        }

        @Override
        public void onBindItemView(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof PhotoViewHolder) {
                final PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
                final String photoPath = getItem(position);
                // links[0] is the local path used for the thumbnail; "" splits to [""], and the
                // empty case is handled below.
                String[] links = photoPath.split("@");

                if (!StringUtils.isEmpty(photoPath)) {
                    holder.photoView.setImageURI(Uri.parse("file://" + links[0]));
                    // The tag marks a filled slot; the click handler treats an empty tag as the
                    // add slot.
                    holder.photoView.setTag(R.string.local_url, links[0]);
                    holder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    holder.photoView.setImageURI(null);
                    holder.photoView.setTag(R.string.local_url, "");
                    holder.deleteView.setVisibility(View.GONE);
                }
                holder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read from the holder at click time rather than the bound
                        // position, because drags and deletes shift entries after binding.
                        pressedPosition = holder.getAdapterPosition();
                        pressedViewHolder = holder;
                        if (StringUtils.isEmpty((String)holder.photoView.getTag(R.string.local_url))){
                            listener.onAddClick();
                        }else{
                            listener.onPhotoClick(pressedPosition);
                        }
                    }
                });
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("removePosition:" + position + "---" + holder.getAdapterPosition());
                        int removePosition = holder.getAdapterPosition();
                        // An empty last entry means the add slot already exists, so only the
                        // tapped entry is removed. Otherwise the list was full: deleting p2 from
                        // [p1, p2, p3] leaves [p1, p3], and an empty slot is appended at index 2.
                        if (StringUtils.isEmpty(getData().get(getData().size()-1))){
                            notifyItemRemoved(removePosition);
                            items.remove(removePosition);
                            // getItemCount() - removePosition counts the positions from the
                            // removed one to the end; removing index 0 of [p1, ""] refreshes 1
                            // position.
                            notifyItemRangeChanged(removePosition, getItemCount() - removePosition);
                        }else{
                            // list was full: remove and append a new empty "add" slot
                            notifyItemRemoved(removePosition);
                            items.remove(removePosition);
                            notifyItemRangeChanged(removePosition, getItemCount() - removePosition);
                            notifyItemInserted(getItemCount());
                            items.add(getItemCount(), "");
                            notifyItemRangeChanged(getItemCount()-1, 1);
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent gives the row its layout params, and false leaves attaching to the
            // RecyclerView.
            View view = inflater.inflate(R.layout.recycler_item_add_photo, parent, false);
            return new PhotoViewHolder(view);
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;
            ImageView deleteView;

            public PhotoViewHolder(View view) {
                super(view);
                photoView = view.findViewById(R.id.comment_image);
                deleteView = view.findViewById(R.id.delete_comment_image);
            }
        }
    }
    /**
     * Receives taps from PhotoAdapter: onAddClick for the empty slot, and onPhotoClick with the
     * adapter position of a filled slot.
     */
    interface PhotoActionListener{
        void onAddClick();

        void onPhotoClick(int pressedPosition);
    }
}

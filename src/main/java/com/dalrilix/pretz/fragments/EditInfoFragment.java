/*
 * Shows the current User's avatar as a cropped thumbnail, along with the nickname and mobile
 * number. From here the user can replace the avatar or open the change-password activity. The
 * camera button opens an action sheet that starts either a camera capture or a gallery pick.
 * onActivityResult uploads the result with UploadManager using the user's upload token. updateImg
 * then posts the prefixed key to RestClient.userModifyAvatar and stores it on the User. One
 * progress dialog is shared by the upload and the update: it opens before uploading and closes at
 * each end of the chain.
 */
package com.dalrilix.pretz.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.MyToast;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.activities.ChangePasswordActivity;
import com.dalrilix.pretz.models.User;
import com.dalrilix.pretz.services.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class EditInfoFragment extends Fragment {
    /**
     * The ITEM indices follow the order of setOtherButtonTitles: index 0 is the first title and 1
     * the second.
     */
    private final int ITEM_SELECT_PHOTO = 1; //选择相册
    private final int ITEM_TAKE_PHOTO = 0;   //拍照
    /**
     * The request codes are distinct so onActivityResult can route each result. REQUEST_CODE_TAKE
     * shares the value 1 with ITEM_SELECT_PHOTO, but the two are never compared with each other.
     */
    private final int REQUEST_CODE_TAKE = 1; // 拍照 请求码
    private final int REQUEST_CODE_SELECT = 2; // 相册选择 请求码
    private final int REQUEST_CODE_PASSWORD = 3; // 修改密码 请求码

    /**
     * updateImg joins this prefix with the key returned by the upload to form the stored avatar
     * address.
     */
    private final String QINIU = "http://avatar.app-host.example/";
    /**
     * displayData appends this query to the stored avatar address, asking the image service for a
     * 120x120 centre-cropped thumbnail.
     */
    private final String SUFFIX_120 = "?imageMogr2/thumbnail/!120x120r/gravity/center/crop/120x120/"; // 拉伸裁切

    private SimpleDraweeView mAvatarView;
    private ImageButton mBackButton;
    private ImageButton mCameraButton;
    private TextView mUsernameView;
    private TextView mMobileView;
    private TextView mPasswordButton;

    private User user;
    private ProgressDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds the user shown on screen. It also supplies the upload token and receives setAvatar
        // after a successful update.
        user = User.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_editinfo, container, false);

        // 上传过程对话框
        mDialog = new ProgressDialog(getActivity());
        mDialog.setProgress(0);
        mDialog.setCancelable(false);

        initView(v);
        bindAction();
        displayData();

        return v;
    }

    private void displayData() {
        String avatarData = user.getAvatar();
        // Only a non-empty avatar is loaded; otherwise the view keeps its layout image. For
        // example, stored address A is loaded as A + SUFFIX_120.
        if (!"".equals(avatarData)) {
            Uri avatarUri = Uri.parse(avatarData + SUFFIX_120);
            mAvatarView.setImageURI(avatarUri);
        }
        mUsernameView.setText(user.getNickname());
        mMobileView.setText(user.getMobile());
    }

    private void initView(View v) {
        mBackButton = (ImageButton)v.findViewById(R.id.btn_back);
        mCameraButton = (ImageButton)v.findViewById(R.id.btn_camera);
        mAvatarView = (SimpleDraweeView)v.findViewById(R.id.user_avatar);
        mUsernameView = (TextView)v.findViewById(R.id.user_name);
        mMobileView = (TextView)v.findViewById(R.id.user_mobile);
        mPasswordButton = (TextView)v.findViewById(R.id.btn_change_password);
    }

    private void bindAction() {
        // 点击返回
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // 点击摄像头按钮
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                        .setCancelableOnTouchOutside(true)
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("拍照", "图库")
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                                actionSheet.dismiss();
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // The cancel button is not one of the "other" buttons, so only 0
                                // and 1 arrive here. For example, tapping the second title gives
                                // index 1 and opens the gallery picker.
                                switch (index) {
                                    case ITEM_TAKE_PHOTO:
                                        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // With no output extra, the camera returns only a small
                                        // bitmap under the "data" extra, which the TAKE branch
                                        // reads.
                                        startActivityForResult(takeIntent, REQUEST_CODE_TAKE);
                                        break;
                                    case ITEM_SELECT_PHOTO:
                                        Intent selectIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        selectIntent.setType("image/*");
                                        startActivityForResult(selectIntent, REQUEST_CODE_SELECT);
                                        break;
                                }
                            }
                        }).show();
            }
        });


        mPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ChangePasswordFragment sets RESULT_OK before finishing on success, and
                // onActivityResult turns that into a toast.
                startActivityForResult(new Intent(getActivity(), ChangePasswordActivity.class), REQUEST_CODE_PASSWORD);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 从修改密码回调过来,提示修改成功
        if (requestCode == REQUEST_CODE_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                MyToast.showToastShort(getActivity(), "密码修改成功");
            }
            return;
        }
        // 判断cancel
        if (resultCode == Activity.RESULT_OK || (requestCode != REQUEST_CODE_TAKE && requestCode != REQUEST_CODE_SELECT)) {
            final UploadManager uploadManager = new UploadManager();
            String token = user.getQiniuToken();

            // Runs when the upload ends. On success it changes the dialog message and hands the
            // returned "key" to updateImg, leaving the dialog open for that call. On failure it
            // closes the dialog with a toast.
            UpCompletionHandler handler = new UpCompletionHandler() {
                @Override
                public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                    Log.i("responseInfo", responseInfo.toString());
                    try {
                        if (responseInfo.isOK()) {
                            mDialog.setMessage("上传成功,更新中");
                            Log.i("jsonObject", jsonObject.toString());
                            updateImg(jsonObject.getString("key"));
                        } else {
                            mDialog.dismiss();
                            MyToast.showToastShort(getActivity(), "上传失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MobclickAgent.reportError(getActivity(), e);
                    }
                }
            };
            // Opened before either branch starts. In the take and select branches, the upload
            // handler or the oversize check closes it.
            mDialog.setMessage("图片上传中");
            mDialog.show();
            switch (requestCode) {
                case REQUEST_CODE_TAKE:
                    // The small capture bitmap from the intent extras.
                    Bitmap bitmap = (Bitmap) data.getExtras().getParcelable("data");
                    // 将拍摄的图片存入相册并显示
                    Uri takeUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, null, null));
                    mAvatarView.setImageURI(takeUri);

                    // Compressed to JPEG bytes and uploaded with a null key. The key returned in
                    // the response is what updateImg stores.
                    byte[] bytes = bitmapToByte(bitmap);
                    // 上传图片到七牛
                    uploadManager.put(bytes, null, token, handler, null);

                    break;
                case REQUEST_CODE_SELECT:
                    // Get the path of the selected picture
                    Uri uri = data.getData();
                    // Resolves the content URI to a file path, because both imgSize and this
                    // overload of put need a path.
                    String filePath = uriToString(uri);
                    // An oversized picture closes the dialog and is never uploaded.
                    if (!imgSize(filePath)) {
                        mDialog.dismiss();
                        MyToast.showToastShort(getActivity(), "图片太大,请选择合适的照片");
                    } else {
                        //显示刚才选择的图片
                        mAvatarView.setImageURI(data.getData());
                        // Runs a second media query only for this log line.
                        Log.i("select_img_url", uriToString(data.getData()));

                        //上传选择的图片
                        uploadManager.put(filePath, null, token, handler, null);
                    }
                    break;
            }
        }
    }

    private void updateImg(String key) {
        RequestParams params = new RequestParams();
        // For example, key "abc" becomes QINIU + "abc". This full address is what the server and
        // User store, and what displayData later appends SUFFIX_120 to.
        final String imgData = QINIU + key;
        params.put("avatar", imgData);
        Log.i("img_url", imgData);
        RestClient.userModifyAvatar(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Boolean success = response.getBoolean("success");
                    if (success) {
                        mDialog.dismiss();
                        MyToast.showToastShort(getActivity(), "头像更新成功");
                        user.setAvatar(imgData);
                        // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK. It lets
                        // the activity's caller tell that the avatar changed.
                        getActivity().setResult(1);
                    } else {
                        mDialog.dismiss();
                        MyToast.showToastShort(getActivity(), "对不起,头像更新失败");
                        Log.i("RestClient.error", response.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MobclickAgent.reportError(getActivity(), e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mDialog.dismiss();
                MyToast.showToastShort(getActivity(), "网络连接失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Routes JSON failures to the string overload, turning the body into text ("null"
                // when it is absent). Both failures therefore share one dismiss-and-toast path.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    private String uriToString(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(getActivity(), uri, proj, null, null, null);
        // Calling loadInBackground directly runs the query synchronously on the calling thread,
        // here the main thread.
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Reads the DATA column of the first row, which is the image's file path.
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }


    private byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, so the capture bitmap loses as little detail as
        // possible.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    private Boolean imgSize(String filePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With this flag set, only the header is decoded into outWidth and outHeight, and no pixel
        // memory is allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        // Example: 4000x3000 passes, 4001x3000 fails. Only the size is decoded; a file that cannot
        // be decoded passes and its upload decides.
        return !(bounds.outHeight > 4000 || bounds.outWidth > 4000);

    }

    @Override
    public void onResume() {
        super.onResume();
        // 友盟数据
        YouMeng.dataCountStart("EditInfo");
    }

    @Override
    public void onPause() {
        super.onPause();
        // 友盟数据
        YouMeng.dataCountStop("EditInfo");
    }
}

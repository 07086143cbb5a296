/*
 * Builds a face-to-face invite screen with several parts: a QR code for the URL from the
 * arguments, made by EncodingHandler with the icon drawable; the user's uid as the invite code; a
 * title bar whose back button closes the host activity; a save-picture action; and a one-tap
 * invite button. getInstance stores url and coverId as arguments, and onCreate copies them into
 * fields. onCreateView binds the views and then calls doBusiness, which fills qrCodeBitmap.
 * saveQrCodePicture later writes that bitmap to external storage, and the invite button hands url
 * and cover to ShareInviteActivity.
 */
package com.solralix.util.twodimensioncode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.ShareInviteActivity;
import com.solralix.util.androidquery.AQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Description:面对面邀请二维码页面
 */

public class QRcodeAllFragment extends Fragment implements View.OnClickListener {

    private TextView inviteCodeDes;
    private TextView inviteCode;
    private ImageView iv_qcode;
    private TextView oneGetDisciple;
    private String url;
    private String cover;
    private View mView;
    private Bitmap qrCodeBitmap;
    private AQuery mAQuery;

    /**
     * Values go into the arguments Bundle rather than fields, so onCreate can read them back even
     * when the system re-creates the fragment.
     */
    public static QRcodeAllFragment getInstance(String url,String coverId) {
        QRcodeAllFragment qRcodeAllFragment = new QRcodeAllFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        bundle.putString("coverId", coverId);
        qRcodeAllFragment.setArguments(bundle);
        return qRcodeAllFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This assumes the fragment was made through getInstance, because only then does
        // getArguments() hold these keys.
        url = getArguments().getString("url");
        cover = getArguments().getString("coverId");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_qrcode_all,container,false);
        // Blocks focus for every child of the hosting container, not only for this fragment's
        // views.
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);//禁止子元素获取焦点

        mAQuery = new AQuery(mView);
        mAQuery.id(R.id.title).getTextView().setText("面对面邀请");
        mAQuery.id(R.id.back).getView().setVisibility(View.VISIBLE);
        mAQuery.id(R.id.back).getView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back closes the whole host activity rather than popping this fragment.
                        getActivity().finish();
                    }
                }
        );
        mAQuery.id(R.id.title_line).getView().setVisibility(View.VISIBLE);
        iv_qcode = mAQuery.id(R.id.iv_qcode).getImageView();
        inviteCode = mAQuery.id(R.id.invite_code).getTextView();
        // MoneyTreeApplication.user must already be set before this screen opens, or this line
        // cannot read the uid.
        inviteCode.setText("邀请码:" + MoneyTreeApplication.user.getUid());
        inviteCodeDes = mAQuery.id(R.id.invite_code_des).getTextView();

        iv_qcode.setOnClickListener(this);
        // This must run after iv_qcode is bound, because doBusiness puts the generated bitmap on
        // it.
        doBusiness();

        TextView savePicture = mAQuery.id(R.id.action_view).getTextView();
        savePicture.setText("保存图片");
        savePicture.setVisibility(View.VISIBLE);
        savePicture.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveQrCodePicture();
                    }
                }
        );

        oneGetDisciple = mAQuery.id(R.id.one_get_disciple).getTextView();
        oneGetDisciple.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The invite URL goes out as targetUrl and the coverId argument as
                        // imageUrl.
                        Intent intent = new Intent(getActivity(), ShareInviteActivity.class);
                        intent.putExtra("title", "一键邀请");
                        intent.putExtra("targetUrl", url);
                        intent.putExtra("imageUrl",cover);
                        getActivity().startActivity(intent);
                    }
                }
        );
        return mView;
    }

    public void doBusiness() {
        try {
            // The code is sized to the screen width. On WriterException qrCodeBitmap keeps its
            // earlier value, which is null on the first call, so the image view gets a null bitmap
            // and shows nothing.
            qrCodeBitmap = EncodingHandler.createCode(getActivity(), url, MoneyTreeApplication.screenwidth,
                    BitmapFactory.decodeResource(getResources(), R.drawable.icon), 40);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        iv_qcode.setImageBitmap(qrCodeBitmap);
    }

    /**
     * 保存二维码
     */
    private void saveQrCodePicture() {
        // The image goes to the root of external storage, named after the uid; for uid 1234 the
        // file is 1234.png. Saving again reuses that name.
        File qrImage = new File(Environment.getExternalStorageDirectory(), MoneyTreeApplication.user.getUid() + ".png");
        // if file exist delete it
        if (qrImage.exists()) {
            // The old copy is deleted and a new empty file created. A failure in createNewFile is
            // only logged, and FileOutputStream then tries to create the file itself.
            qrImage.delete();
        }
        // create file
        try {
            qrImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // create OutputStream object
        FileOutputStream fOut = null;
        try {
            // If the stream cannot be opened, the user sees the save-failed toast and nothing else
            // happens.
            fOut = new FileOutputStream(qrImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // A null bitmap means encoding failed in doBusiness, and the newly created file stays
        // empty.
        if (qrCodeBitmap == null)
        {
            Toast.makeText(getActivity(), "图片已经存在", Toast.LENGTH_SHORT).show();
        } else {
            // save image as PNG file
            qrCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);// compressformat为图片类型，后面数值为图像清晰度，值越高图片越清晰
            try {
                // The stream is flushed and closed before the success toast. An IOException here
                // is only logged, and no toast is shown.
                fOut.flush();
                fOut.close();
                Toast.makeText(getActivity(), "图片已经保存到本地", Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This listener is set on iv_qcode but has an empty body, so tapping the code does nothing.
     */
    @Override
    public void onClick(View v) {
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Runs a two-step phone-number login screen. Step one takes the number, a picture code and the
 * agreement tick, then asks the server to send an SMS code. Step two takes that code and an
 * optional invite code and logs in. The login call runs on a background thread with blocking
 * requests and reports back through mHandler on the main thread. A Timer drives the resend
 * countdown. Device identifiers are read once in onCreate and sent, encrypted, with the login. A
 * value the server returns is saved to two files on external storage so getMobileDevice can read
 * it back on a later run.
 */
package com.solralix.lingzhuanbao;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseActivity;
import com.solralix.lingzhuanbao.db.UserInfoManager;
import com.solralix.lingzhuanbao.fragment.WebFragment;
import com.solralix.util.Configs;
import com.solralix.util.DES3Utils;
import com.solralix.util.DialogMag;
import com.solralix.util.LoginHelper;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.dLog;
import com.solralix.util.request.BaseJsonRequest;
import com.solralix.util.request.impl.InitRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 登录模块
 */
public class LoginActivity extends AnalyticBaseActivity {

    /**
     * Values of Message.what that loginServer sends to mHandler; each one picks a branch in
     * handleMessage.
     */
    static final int MSG_LOGIN_SUCCESS = 1;
    static final int MSG_LOGIN_FAIL = 2;
    static final int MSG_SYNCDATA_FAIL = 3;
    EditText mTelNumInput, mValiCode, inviteCode;
    TextView mGetCode;
    TextView mAccepArgument;
    ImageView mAcceptArgumentImg;
    AQuery mAquery;
    private ProgressDialog progressDialog;
    /**
     * Created on the activity's thread, so it receives the background thread's login result on the
     * UI thread. It also runs the delayed steps posted with postDelayed.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Every result re-enables the login button and closes the progress dialog. login()
            // disabled the button and showed the dialog before starting the thread.
            mAquery.id(R.id.login).clickable(true);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            switch (msg.what) {
                case MSG_SYNCDATA_FAIL:
                    Toast.makeText(MoneyTreeApplication.app, "同步任务信息失败", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOGIN_SUCCESS:
                    MoneyTreeApplication.sumbitDeviceToken();
                    // The success banner stays for 3000 ms. The screen closes after 1000 ms, so
                    // the hide step normally runs after finish().
                    llSucess.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            llSucess.setVisibility(View.GONE);
                        }
                    }, 3000);
                    // After a 1000 ms pause, tells HomeActivity through a local broadcast to
                    // refresh the user, runs the pending LoginHelper callback, closes this screen
                    // and then submits device info.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(HomeActivity.UPDATE_USER_ACTION);
                            LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
                            LoginHelper.callback();
                            finish();
                            MoneyTreeApplication.postDeviceInfo();
                        }
                    }, 1000);
                    break;
                case MSG_LOGIN_FAIL:
                    // msg.obj holds the server's message string set in loginServer. arg1 carries
                    // the status code, which this branch does not read.
                    tvFail.setText((String) msg.obj);
                    llFail.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            llFail.setVisibility(View.GONE);
                        }
                    }, 3000);
                    break;
            }
        }
    };
    /**
     * view
     */
    private TextView backButton, tittle, tvNotice, tvNoticeNumber, tvCapion;
    private TextView tvGetVoice;
    private ImageView IconDel;
    /**
     * 返回按钮点击两次退出
     */
    private boolean backHome = false;
    /**
     * True while the code-entry step is on screen. It is set only in getCode's callback and
     * cleared by the back button or by onBackPressed.
     */
    private boolean is_two = false;
    /**
     * Starts true, so the agreement counts as accepted until the user taps the tick image.
     * Requesting a code is refused while it is false.
     */
    private boolean isAcceptArguement = true;
    // 倒计时
    Timer timer;
    /**
     * Countdown state shared between the Timer thread, which decrements surplusTime, and the UI
     * runnables, which read and reset it. Both timer methods reset surplusTime to 60.
     */
    TimerTask timerTask;
    private int surplusTime = 60;
    private RelativeLayout rlNumber;
    private LinearLayout llNotice;
    private RelativeLayout rlCode, rlPhotoCode;
    /**
     * Divider shown only in the code-entry step, together with the invite-code field.
     */
    private View inviteCodeView;

    //图形码
    private ImageView photoCodeImageView;

    private TextView photoCodeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.login_activity);

        mAquery = new AQuery(this);

        // Any failure while reading identifiers leaves the fields at their empty defaults. The
        // login click then treats the device as unreadable if all four identifiers are still
        // empty.
        try {
            getMobileDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews();
    }

    /**
     * In the code-entry step, back returns to the number step and shows the same views as the back
     * button. Otherwise it uses a press-twice pattern to leave the app.
     */
    @Override
    public void onBackPressed() {
        if (is_two) {
            is_two = false;
            backButton.setVisibility(View.GONE);
            mAquery.id(R.id.title_line).getView().setVisibility(View.GONE);
            tittle.setText("登录");
            tvGetVoice.setVisibility(View.VISIBLE);
            rlNumber.setVisibility(View.VISIBLE);
            llNotice.setVisibility(View.VISIBLE);
            tvCapion.setVisibility(View.VISIBLE);
            tvNotice.setVisibility(View.GONE);
            tvNoticeNumber.setVisibility(View.GONE);
            rlCode.setVisibility(View.GONE);
            rlPhotoCode.setVisibility(View.VISIBLE);
            inviteCodeView.setVisibility(View.GONE);
            inviteCode.setVisibility(View.GONE);
            mAquery.id(R.id.login).getView().setVisibility(View.GONE);
            mAquery.id(R.id.code_help).getTextView().setVisibility(View.GONE);
            // Cancels the running countdown and resets it to 60. startCountTime has always run
            // before is_two can be true, so timer is not null here.
            startCancleTime();
            // A picture code is used only once, so a new one is loaded whenever the number step is
            // shown again.
            showPhotoAuthCode();
            return;
        }
        // The first press only arms backHome and shows a toast. The second press opens the home
        // screen and disarms it. No timeout clears the flag in between.
        if (!backHome) {
            backHome = true;
            Toast.makeText(this, "再按一次,退出零赚宝", Toast.LENGTH_SHORT).show();
        } else {
            // Sends the user to the launcher instead of finishing this activity, so the login
            // screen stays in the task.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            backHome = false;
        }
    }

    private void initViews() {

        // Draws the help link underlined. It stays hidden until the code-entry step.
        mAquery.id(R.id.code_help).getTextView().getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        mAquery.id(R.id.code_help).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens StubActivity, which hosts WebFragment. The Bundle under "bundle" carries
                // the page address and title, and "fragment" names the class to show.
                Intent intent = new Intent(LoginActivity.this, StubActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(WebFragment.GOTOURL, "http://www.helpsite.example/user/help");
                bundle.putString(WebFragment.TITLE, MoneyTreeApplication.resources.getString(R.string.app_name));
                intent.putExtra("bundle", bundle);
                intent.putExtra("fragment", WebFragment.class);
                startActivity(intent);
            }
        });

        tittle = mAquery.id(R.id.title).getTextView();
        tvNotice = mAquery.id(R.id.tv_notice).getTextView();
        tvNoticeNumber = mAquery.id(R.id.tv_notice_number).getTextView();
        tvGetVoice = mAquery.id(R.id.tv_get_voice).getTextView();
        tvCapion = mAquery.id(R.id.tv_caption).getTextView();
        tvCapion.setText("提示：\n" +
                "1、一个手机号码只允许在iOS或安卓其中一个系统中使用。\n" +
                "2、第一次登录时手机将会和登录手机号码绑定，更换手机号码将无法登录。\n" +
                "3、每个手机号码收取验证码最多允许8次，如果超限无法收到，请联系客服。");

        //图形码控件
        photoCodeTextView = mAquery.id(R.id.tel_photocode_input).getTextView();
        photoCodeImageView = mAquery.id(R.id.get_v_photocode).getImageView();
        // Starts loading the first picture code as soon as its views are found, before the other
        // views are looked up.
        showPhotoAuthCode();

        IconDel = mAquery.id(R.id.icon_del).getImageView();
        rlCode = (RelativeLayout) mAquery.id(R.id.rl_code).getView();
        rlPhotoCode = (RelativeLayout) mAquery.id(R.id.rl_photocode).getView();
        rlNumber = (RelativeLayout) mAquery.id(R.id.rl_number).getView();
        llNotice = (LinearLayout) mAquery.id(R.id.ll_notice).getView();

        mAquery.id(R.id.code_help).getTextView().setVisibility(View.GONE);


        llSucess = (LinearLayout) mAquery.id(R.id.ll_login_sucess).getView();
        ivSucess = mAquery.id(R.id.iv_sucess).getImageView();
        tvSucess = mAquery.id(R.id.tv_sucess).getTextView();

        llFail = (LinearLayout) mAquery.id(R.id.ll_login_fail).getView();
        ivFail = mAquery.id(R.id.iv_fail).getImageView();
        tvFail = mAquery.id(R.id.tv_fail).getTextView();

        backButton = mAquery.id(R.id.back).getTextView();

        mAquery.id(R.id.title_line).getView().setVisibility(View.GONE);

        inviteCodeView = mAquery.findView(R.id.invite_code_view);
        inviteCode = mAquery.id(R.id.invite_code_input).getEditText();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(MoneyTreeApplication.resources.getString(R.string.load_more));

        mTelNumInput = mAquery.id(R.id.tel_num_input).getEditText();
        mValiCode = mAquery.id(R.id.tel_code_input).getEditText();
        mGetCode = mAquery.id(R.id.get_v_code).getTextView();
        mAccepArgument = mAquery.id(R.id.accept_argument).getTextView();
        mAcceptArgumentImg = mAquery.id(R.id.accept_argument_img).getImageView();

        mAquery.id(R.id.title).visibility(View.VISIBLE).text(MoneyTreeApplication.resources.getString(R.string.login));

        // The visible text is the read-accept string followed by the agreement name. The coloured
        // span runs from the length of the accept_arguement string to the end.
        String acceptStr = MoneyTreeApplication.resources.getString(R.string.read_accept_arguement) + MoneyTreeApplication.resources.getString(R.string.arguement);
        SpannableString readAcceptArguementSpanStr = new SpannableString(acceptStr);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(MoneyTreeApplication.resources.getColor(R.color.app_theme_blue));
        readAcceptArguementSpanStr.setSpan(foregroundColorSpan, MoneyTreeApplication.resources.getString(R.string.accept_arguement).length(), acceptStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAccepArgument.setText(readAcceptArguementSpanStr);


        mTelNumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit shows the clear icon and attaches a listener that empties the number
                // field. The icon is never hidden again here, even when the field is empty.
                IconDel.setVisibility(View.VISIBLE);
                IconDel.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        mTelNumInput.setText("");

                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Requesting an SMS code checks, in order: number length, network, emulator or blocked
        // model, agreement tick, then picture-code length. The first failing check shows a toast
        // and stops.
        tvGetVoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!validateNum()) {
                    Toast.makeText(MoneyTreeApplication.app, R.string.telnum_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                    Toast.makeText(MoneyTreeApplication.app, R.string.no_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (Utils.isEmulator(LoginActivity.this) || Utils.checkModels()) {
                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.resources.getString(R.string.equipment_illegitmacy), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!isAcceptArguement) {
                    Toast.makeText(MoneyTreeApplication.app, R.string.accept_arguement, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!validatePhotoCode()) {
                    Toast.makeText(MoneyTreeApplication.app, "图形码错误", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Disabled until getCode's callback re-enables it, so a second tap cannot send a
                // second request while one is in flight.
                tvGetVoice.setEnabled(false);
                getCode();
            }
        });

        // Same view reset as onBackPressed in the code-entry step: leaves step two, stops the
        // countdown and loads a new picture code.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                is_two = false;
                backButton.setVisibility(View.GONE);
                mAquery.id(R.id.title_line).getView().setVisibility(View.GONE);
                tittle.setText("登录");
                tvGetVoice.setVisibility(View.VISIBLE);
                rlNumber.setVisibility(View.VISIBLE);
                llNotice.setVisibility(View.VISIBLE);
                tvCapion.setVisibility(View.VISIBLE);
                tvNotice.setVisibility(View.GONE);
                tvNoticeNumber.setVisibility(View.GONE);
                rlCode.setVisibility(View.GONE);
                rlPhotoCode.setVisibility(View.VISIBLE);
                inviteCodeView.setVisibility(View.GONE);
                inviteCode.setVisibility(View.GONE);
                mAquery.id(R.id.login).getView().setVisibility(View.GONE);
                mAquery.id(R.id.code_help).getTextView().setVisibility(View.GONE);
                startCancleTime();
                showPhotoAuthCode();
            }
        });

        mAquery.id(R.id.login).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!validateNum()) {
                    Toast.makeText(MoneyTreeApplication.app, R.string.telnum_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!validateCode()) {
                    Toast.makeText(MoneyTreeApplication.app, R.string.validate_code_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A non-empty invite code is rejected only if its length is from 7 to 11.
                // Examples: "123456" (6) and a 12-character code pass, while "1234567" (7) is
                // refused.
                if (!TextUtils.isEmpty(inviteCode.getText())&&inviteCode.getText().toString().length()>6&&inviteCode.getText().toString().length()<12) {
                    Toast.makeText(MoneyTreeApplication.app, "邀请码错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                hintKbTwo();
                //在获取不到imsi以及mac地址时提示用户
                if (mobileMsi.trim().length() == 0 && mobileMei.trim().length() == 0 && mobileWifiMac.trim().length() == 0 && mobileBluetoothMac.trim().length() == 0) {
                    DialogMag.buildEnsureDialog(LoginActivity.this, MoneyTreeApplication.resources.getString(R.string.prompt), MoneyTreeApplication.resources.getString(R.string.get_imsi_fail),
                            new
                                    DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }

                    ).show();
                } else {
                    login();

                }

            }
        });

        // Flips the accept flag and swaps the tick image to match. The image shows the state the
        // flag is switching away from.
        mAcceptArgumentImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isAcceptArguement) {
                    mAcceptArgumentImg.setImageResource(R.drawable.unaccept_aggrement);
                }else{
                    mAcceptArgumentImg.setImageResource(R.drawable.accept_aggrement);
                }
                isAcceptArguement=!isAcceptArguement;
            }
        });

        // Opens the agreement page in StubActivity and WebFragment, the same way the help link
        // does.
        mAccepArgument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, StubActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(WebFragment.GOTOURL, "http://api.helpsite.example/user/agreement");
                bundle.putString(WebFragment.TITLE, MoneyTreeApplication.resources.getString(R.string.app_name));
                intent.putExtra("bundle", bundle);
                intent.putExtra("fragment", WebFragment.class);
                startActivity(intent);
            }
        });

        // Tapping the picture requests a new one. showPhotoAuthCode disables the view until the
        // load ends, which limits repeated taps.
        photoCodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoAuthCode();
            }
        });

    }

    /**
     * Hides the soft keyboard only if an input method is active and a focused view with a window
     * token exists. Otherwise it does nothing.
     */
    private void hintKbTwo() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null)
        {
            if (getCurrentFocus().getWindowToken() != null)
            {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Loads the picture code as an image. The request carries the device IMEI, encrypted with 3DES
     * and Base64-encoded, as "d", so the code can be tied to this device.
     */
    public void showPhotoAuthCode(){

        if (photoCodeImageView != null) {
            // Kept disabled while loading. Both Picasso callbacks enable it again, so a failed
            // load still allows a retry tap.
            photoCodeImageView.setEnabled(false);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        try{
            Key key3 = DES3Utils.generateSecretKey("PLACEHOLDER_DES_KEY");
            String d = DES3Utils.encodeBase64(DES3Utils.encryptMode(Utils.getMobileMei().getBytes(), key3)).trim();
            params.put("d", d);
        }catch (Exception e){
            e.printStackTrace();
        }
        String url = Utils.buildURL(params, "https://api.appservice.example/usersecurity/photocode");
        // NO_CACHE skips Picasso's memory cache, so every call fetches a fresh picture for the
        // same URL.
        Picasso.with(this).load(url).placeholder(R.drawable.default_head_icon).
                memoryPolicy(MemoryPolicy.NO_CACHE).into(photoCodeImageView, new Callback() {
            @Override
            public void onSuccess() {

                if (photoCodeImageView != null) {
                    photoCodeImageView.setEnabled(true);
                }
            }

            @Override
            public void onError() {

                if (photoCodeImageView != null) {
                    photoCodeImageView.setEnabled(true);
                }
            }
        });
    }

    /**
     * Schedules a tick every 1000 ms, starting at once. From 60, the first tick shows "59s后重发",
     * and the 60th tick reaches 0.
     */
    private void startCountTime() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                surplusTime--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At zero, the label becomes a blue resend link, surplusTime returns to 60
                        // and the timer stops.
                        if (surplusTime <= 0) {
                            tvGetVoice.setClickable(true);
                            mGetCode.setText("");
                            mGetCode.append(Html.fromHtml("<font color=#0076FF>重新发送</font>"));
                            mGetCode.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The listener removes itself before requesting, so a double
                                    // tap sends only one request. getCode's callback then starts a
                                    // new countdown with a new Timer.
                                    mGetCode.setOnClickListener(null);
                                    getCode();
                                }
                            });
                            surplusTime = 60;
                            timer.cancel();
                        } else {
                            mGetCode.setText(surplusTime + "s" + "后重发");
                            mGetCode.setTextColor(Color.parseColor("#FFD1D1D1"));
                        }
                    }
                });

            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Stops the countdown that is running and resets surplusTime to 60. It replaces timer with a
     * new Timer that has no task scheduled.
     */
    private void startCancleTime() {
        timer.cancel();
        surplusTime = 60;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                surplusTime--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (surplusTime <= 0) {
                            tvGetVoice.setClickable(true);
                            surplusTime = 60;
                            timer.cancel();
                        } else {
                            mGetCode.setText(surplusTime + "s" + "后重发");
                        }
                    }
                });

            }
        };
    }

    /**
     * Checks only that the number has at least 11 characters. Digits are not checked, and longer
     * input passes.
     */
    private boolean validateNum() {
        String value = mTelNumInput.getText().toString();
        if (TextUtils.isEmpty(value) || value.length() < 11) {
            return false;
        }
        return true;
    }

    /**
     * The picture code passes if it has at least 4 characters. Its content is checked only by the
     * server.
     */
    private boolean validatePhotoCode() {
        String value = photoCodeTextView.getText().toString();
        if (TextUtils.isEmpty(value) || value.length() < 4) {
            return false;
        }
        return true;
    }

    /**
     * The SMS code passes if it has at least 4 characters, the same rule as the picture code.
     */
    private boolean validateCode() {
        String value = mValiCode.getText().toString();
        if (TextUtils.isEmpty(value) || value.length() < 4) {
            return false;
        }
        return true;
    }

    /**
     * Asks the server to send an SMS code. "p" is 3DES plus Base64 of
     * "mobile,photocode,deviceToken", and the plain number is also sent as "mobile". If encryption
     * fails, p is sent as an empty string.
     */
    private void getCode() {
        String mobile = mTelNumInput.getText().toString();
        HashMap<String, String> params = new HashMap<String, String>();
        String device_token = Utils.getMobileMei();
        String photocode = photoCodeTextView.getText().toString();
        String p = "";
        try{
            Key key3 = DES3Utils.generateSecretKey("PLACEHOLDER_DES_KEY");
            p = DES3Utils.encodeBase64(DES3Utils.encryptMode((mobile + "," + photocode + "," + device_token).getBytes(), key3)).trim();
        }catch (Exception e){
            e.printStackTrace();
        }
        params.put("p", p);
        params.put("mobile", mobile);
        params.put("lucky", "1");
        String url = Utils.buildURL(params, "https://api.appservice.example/message/sendmsm.json");
        // -1L is the cache expiry value passed to AQuery. The response is parsed into the
        // anonymous BaseJsonRequest given as the last argument.
        mAquery.ajax(url, BaseJsonRequest.class, -1L, new AjaxCallback<BaseJsonRequest>() {
            @Override
            public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
                super.callback(url, object, status);
                dLog.w(status.getMessage());
                tvGetVoice.setEnabled(true);
                // Whatever the result, the callback switches to the code-entry step and starts the
                // resend countdown. Errors are only reported afterwards.
                is_two = true;
                startCountTime();
                tittle.setText("填写验证码");
                tvGetVoice.setVisibility(View.GONE);
                rlNumber.setVisibility(View.GONE);
                llNotice.setVisibility(View.GONE);
                tvCapion.setVisibility(View.GONE);
                tvNotice.setVisibility(View.VISIBLE);
                tvNoticeNumber.setText(mTelNumInput.getText());
                tvNoticeNumber.setVisibility(View.VISIBLE);
                rlCode.setVisibility(View.VISIBLE);
                rlPhotoCode.setVisibility(View.GONE);
                inviteCodeView.setVisibility(View.VISIBLE);
                inviteCode.setVisibility(View.VISIBLE);
                mAquery.id(R.id.login).getView().setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                mAquery.id(R.id.title_line).getView().setVisibility(View.VISIBLE);
                mGetCode.setVisibility(View.VISIBLE);
                mAquery.id(R.id.code_help).getTextView().setVisibility(View.VISIBLE);
                // A null object means no usable response arrived, so only a toast is shown. A
                // non-200 status hides the notice and shows the server's message in place of the
                // number.
                if (object == null) {
                    Toast.makeText(MoneyTreeApplication.app, R.string.get_code_error, Toast.LENGTH_SHORT).show();
                } else if (object != null && object.getStatus() != 200) {
                    if (tvNotice != null) {
                        tvNotice.setVisibility(View.GONE);
                    }
                    if (tvNoticeNumber != null) {
                        tvNoticeNumber.setText(object.getMessage());
                    }
                }
            }
        }, new BaseJsonRequest() {
            @Override
            public void parse(JSONObject json) {
                dLog.w(json.toString());
                parseBaseConstructure(json);
            }
        });
    }

    /**
     * The button stays unclickable until mHandler handles the result. Only the offline case
     * re-enables it here.
     */
    private void login() {
        mAquery.id(R.id.login).clickable(false);
        if (!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
            mAquery.id(R.id.login).clickable(true);
            Toast.makeText(MoneyTreeApplication.app, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (progressDialog != null) {
            progressDialog.show();
        }
        // The input strings are read here on the UI thread. The background thread then never
        // touches the views.
        new Thread(new LoginRunnable(mTelNumInput.getText().toString(), mValiCode.getText().toString(), inviteCode.getText().toString())).start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no more ticks post UI updates to the destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Blocking request for initial user data. It uses the uid and token that the login parse just
     * stored in MoneyTreeApplication.user, so it must run after a successful login, off the main
     * thread.
     */
    private InitRequest init() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());
        params.put("lucky", "lucky");
        String url = Utils.buildURL(params, "https://api.appservice.example/user/init.json");

        InitRequest initRequest = new InitRequest();
        AjaxCallback<InitRequest> cb = new AjaxCallback<InitRequest>();
        cb.url(url).type(InitRequest.class)
                .jsonResult(initRequest);
        // sync blocks until the response is parsed into initRequest, so the caller can read its
        // status right away.
        mAquery.sync(cb);
        return initRequest;
    }

    private ImageView ivSucess, ivFail;
    private TextView tvSucess, tvFail;
    private LinearLayout llSucess, llFail;
    private final String text = "提示：\n" +
            "1、一个手机号码只允许在iOS或安卓其中一个系统中使用。\n" +
            "2、第一次登录时手机将会和登录手机号码绑定，更换手机号码将无法登录。\n" +
            "3、每个手机号码收取验证码最多允许8次，如果超限无法收到，请联系客服。";

    /**
     * Runs on the LoginRunnable thread. It logs in with a blocking request and, on status 200,
     * saves the user, fetches init data and stores hideData. Then it sends exactly one message to
     * mHandler.
     */
    private void loginServer(String mobile, String code, String inviteCode) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("code", code);
        params.put("inviteCode", inviteCode);
        params.put("platform", "1");
        params.put("pname", Configs.PACKAGE_NAME);
        params.put("packages", MoneyTreeApplication.appPackages);
        // The device identifiers go as JSON, encrypted with 3DES, Base64-encoded and then
        // URL-encoded into "_param". If that fails, "_param" is sent empty.
        JSONObject deviceJsonObj = new JSONObject();
        try {
            deviceJsonObj.put("mei", mobileMei);
            deviceJsonObj.put("msi", mobileMsi);
            deviceJsonObj.put("wifiMac", mobileWifiMac);
            deviceJsonObj.put("bluetooth", mobileBluetoothMac);
            deviceJsonObj.put("hideData", mobileHideData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Key key3 = DES3Utils.generateSecretKey("PLACEHOLDER_DES_KEY");
        String _param = "";
        try {
            _param = URLEncoder.encode(DES3Utils.encodeBase64(DES3Utils.encryptMode(deviceJsonObj.toString().getBytes(), key3)).trim(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("_param", _param);
        // parse runs inside mAquery.sync, so the global user and oldUid are updated from the
        // response body before the status check below.
        BaseJsonRequest loginRequest = new BaseJsonRequest() {
            @Override
            public void parse(JSONObject json) {
                parseBaseConstructure(json);
                MoneyTreeApplication.user.parseThis(availableJsonObject);
                MoneyTreeApplication.oldUid = MoneyTreeApplication.user.getUid();
            }
        };
        AjaxCallback<BaseJsonRequest> cb = new AjaxCallback<BaseJsonRequest>();
        cb.url("https://api.appservice.example/usersecurity/ilogin.json").params(params).type(BaseJsonRequest.class)
                .jsonResult(loginRequest);

        dLog.w(cb.getUrl());
        mAquery.sync(cb);
        if (loginRequest.getStatus() == 200) {

            // Marks the user logged in and saves the record before calling init.
            MoneyTreeApplication.user.isLogin = 1;
            UserInfoManager.getInstance().updateUserInfo(MoneyTreeApplication.user);
            InitRequest initRequest = init();
            // The server's hideData is written to both files before the init result is checked, so
            // it is kept even when syncing fails.
            putAmbush(loginRequest.getAvailableJsonObject().optString("hideData"));
            if (initRequest.getStatus() == 200) {
                mHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(MSG_SYNCDATA_FAIL);
            }

        } else {
            // On a non-200 login, the server message and status are passed to the handler, which
            // shows the message in the failure banner.
            Message msg = new Message();
            msg.obj = loginRequest.getMessage();
            msg.arg1 = loginRequest.getStatus();
            msg.what = MSG_LOGIN_FAIL;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Device identifiers read in onCreate. They start as "" so the empty checks in the login click
     * and in getMobileDevice work even if reading fails.
     */
    private String mobileMsi = "";
    private String mobileMei = "";
    private String mobileWifiMac = "";
    private String mobileBluetoothMac = "";
    private String mobileHideData = "";
    private int id = 0;

    /**
     * Fills the identifier fields. hideData comes from the first non-empty source: shared
     * preferences, then the file "log" in the "System" directory, then a "log" file at the storage
     * root.
     */
    public void getMobileDevice() {
        mobileMsi = Utils.getMobileMsi();
        mobileMei = Utils.getMobileMei();
        mobileBluetoothMac = Utils.getBluetoothMac();
        mobileWifiMac = Utils.getMobileWifiMacAddress();

        if (SharePreferenceUtils.getSystemHideData(SharePreferenceUtils.SYSTEM_HIDE_DATA) != null && SharePreferenceUtils.getSystemHideData(SharePreferenceUtils.SYSTEM_HIDE_DATA).length() > 0) {
            mobileHideData = SharePreferenceUtils.getSystemHideData(SharePreferenceUtils.SYSTEM_HIDE_DATA);
        }

        // The file fallbacks run only when external storage is available. Otherwise mobileHideData
        // stays "".
        if (mobileHideData.equals("") || mobileHideData.length() <= 0) {
            if (Utils.checkSDCard()) {
                File hideFile = new File(Utils.getEnviroFilePath(MoneyTreeApplication.app) + File.separator + "System");
                String ambushFileName = "log";
                // Creates the directory and file if they are missing, so the read below has a file
                // to open. A new file reads as empty.
                if (!hideFile.exists()) {
                    hideFile.mkdir();
                }
                File ambushFile = new File(hideFile.getPath() + File.separator + ambushFileName);
                if (!ambushFile.exists()) {
                    try {
                        ambushFile.createNewFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String fileReadStr = Utils.fileRead(ambushFile.getPath());
                // A file holding the text "null" is treated like an empty one.
                if (fileReadStr!=null&&fileReadStr.length() > 0&&!fileReadStr.equals("null")) {
                    mobileHideData = fileReadStr;
                }
                if (mobileHideData.equals("") || mobileHideData.length() <= 0) {
                    // The second copy sits directly in the storage directory. It is read only if
                    // the "System" copy gave nothing.
                    File logFile = new File(Utils.getEnviroFilePath(MoneyTreeApplication.app) + File.separator + ambushFileName);
                    if (!logFile.exists()) {
                        try {
                            logFile.createNewFile();
                        } catch (Exception e) {
                        }
                    }
                    if (logFile.getPath() != null && logFile.getPath().length() > 0) {
                        String fileReadString = Utils.fileRead(logFile.getPath());
                        if (fileReadString!=null&&fileReadString.length() > 0&&!fileReadString.equals("null")) {
                            mobileHideData = fileReadString;
                        }

                    }
                }
            }
        }
    }

    /**
     * Writes the same string to both files that getMobileDevice reads, so either copy can restore
     * it. Nothing is written when external storage is unavailable.
     */
    public void putAmbush(String ambushStr) {
        if (Utils.checkSDCard()) {
            File hideFile = new File(Utils.getEnviroFilePath(MoneyTreeApplication.app) + File.separator + "System");
            String ambushFileName = "log";
            if (!hideFile.exists()) {
                hideFile.mkdir();
            }
            File ambushFile = new File(hideFile.getAbsolutePath() + File.separator + ambushFileName);
            if (!ambushFile.exists()) {
                try {
                    ambushFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Utils.writeContextToFile(ambushFile.getPath(), ambushStr);

            File logFile = new File(Utils.getEnviroFilePath(MoneyTreeApplication.app) + File.separator + ambushFileName);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Utils.writeContextToFile(logFile.getPath(), ambushStr);
        }
    }


    /**
     * Carries the three input strings to the worker thread and calls loginServer there. One new
     * instance and thread are created for each login tap.
     */
    class LoginRunnable implements Runnable {

        private String moblieNum;
        private String code;
        private String inviteCode;

        LoginRunnable(String moblieNum, String code, String inviteCode) {
            this.moblieNum = moblieNum;
            this.code = code;
            this.inviteCode = inviteCode;
        }

        @Override
        public void run() {
            loginServer(moblieNum, code, inviteCode);
        }
    }
}

/*
 * Shows the user's invite page: invite code, rule text, description, a cover image and buttons to
 * share, show a QR code, open a guide, or open the apprentice list. Data is loaded by
 * pull-to-refresh, and onCreateView calls autoRefresh, so the first load goes through the same
 * ptrHandler path as a manual pull. The ajax callback fills the views and then attaches click
 * listeners that capture the latest response, so those controls do nothing until a load succeeds.
 * Every refresh path calls refreshComplete so the header always stops spinning. UserExtendRequest
 * parses the response body into the fields that the callback reads.
 */
package com.solralix.lingzhuanbao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.QRcodeActivity;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.ShareInviteActivity;
import com.solralix.lingzhuanbao.StubActivity;
import com.solralix.util.NetUtil;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.request.BaseJsonRequest;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class UserExtendsFragment extends Fragment {

    private AQuery aQuery;
    private PtrFrameLayout ptrFrameLayout;
    private TextView inviteCodeTextView 	;
    private TextView ruleTextView 			;
    private TextView descTextView 			;
    private TextView helpTextView 			;
    private Button inviteButton 				;
    private Button faceInviteButton			;
    private ImageView coverImageView			;
    private TextView extendsTextView			;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Stops children of the container, including this fragment's views, from taking focus.
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        View view = inflater.inflate(R.layout.fragment_userextends, container, false);

        aQuery = new AQuery(view);

        aQuery.id(R.id.title).getTextView().setText("收徒赚钱");
        // The title bar's action view is shown at once, but its click listener is set only after a
        // successful load.
        extendsTextView = aQuery.id(R.id.action_view).getTextView();
        extendsTextView.setVisibility(View.VISIBLE);
        extendsTextView.setText("徒弟列表");

        ptrFrameLayout = (PtrFrameLayout) aQuery.id(R.id.my_refresh_layout).getView();
        ptrFrameLayout.setPtrHandler(ptrHandler);

        inviteCodeTextView 	= aQuery.id(R.id.extend_invite_code).getTextView();
        ruleTextView 		= aQuery.id(R.id.extend_rule		).getTextView();
        descTextView 		= aQuery.id(R.id.extend_desc		).getTextView();
        helpTextView 		= aQuery.id(R.id.extend_help		).getTextView();
        inviteButton 		= aQuery.id(R.id.extend_invite		).getButton();
        faceInviteButton	= aQuery.id(R.id.extend_face		).getButton();
        coverImageView		= aQuery.id(R.id.extend_cover		).getImageView();

        // Starts the refresh header immediately, which calls onRefreshBegin and therefore load().
        ptrFrameLayout.autoRefresh();

        return view;
    }

    private PtrHandler ptrHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            // A pull starts a refresh only when the content is scrolled to its top.
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            // With no network, the header is closed right away and no request is made.
            if (!NetUtil.getInstance(MoneyTreeApplication.app).checkNetwork()) {
                Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                ptrFrameLayout.refreshComplete();
                return;
            }
            load();
        }
    };

    public void load() {
        String url = "https://api.app.example/v/user/userextend.json";

        HashMap<String, String> params = new HashMap<>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());

        // uid and token are added to the query string of the GET request.
        url = Utils.buildURL(params, url);

        aQuery.ajax(url, UserExtendRequest.class, new AjaxCallback<UserExtendRequest>() {
            @Override
            public void callback(String url, final UserExtendRequest request, AjaxStatus status) {

                // Called before any checks, so the refresh ends on both failure and success.
                ptrFrameLayout.refreshComplete();

                // A null result or any non-200 status shows the no-network toast, and views from
                // the previous load stay as they were.
                if (null == request || request.getStatus() != 200) {
                    Toast.makeText(MoneyTreeApplication.app, MoneyTreeApplication.app.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The cover is requested at 130 dp tall and drawn at screen width by 130 dp,
                // center-cropped. NO_CACHE skips the memory cache, so each refresh loads it again.
                final String cover = Utils.getRectHeightPicture(String.valueOf(request.getCoverId()), Utils.dp2px(130), ".jpg");

                Picasso.with(MoneyTreeApplication.app).load(cover)
                        .placeholder(R.drawable.default_shoutu)
                        .resize(MoneyTreeApplication.screenwidth, Utils.dp2px(130)).centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(coverImageView);

                //点击攻略
                helpTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), StubActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString(WebFragment.TITLE, "收徒攻略");
                        bundle.putString(WebFragment.GOTOURL, request.getHelpUrl());
                        intent.putExtra("bundle", bundle);
                        intent.putExtra("fragment", WebFragment.class);
                        startActivity(intent);
                    }
                });

                // For example, an inviteUrl ending in "/invite" with code "A1" becomes
                // ".../invite?inviteCode=A1". The share and QR buttons use this combined string.
                final String inviteUrl = request.getInviteUrl() + "?inviteCode=" + request.getInviteCode();

                //邀请码
                inviteCodeTextView.setText("邀请码:" + request.getInviteCode());
                //规则
                ruleTextView.setText(request.getRule());
                //描述
                descTextView.setText(request.getDesc());
                //点击邀请
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ShareInviteActivity.class);
                        intent.putExtra("title", "一键邀请");
                        intent.putExtra("targetUrl", inviteUrl);
                        intent.putExtra("imageUrl", cover);
                        getActivity().startActivity(intent);
                    }
                });

                //点击面对面邀请
                faceInviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), QRcodeActivity.class);
                        intent.putExtra("type", 2);
                        intent.putExtra("url", inviteUrl);
                        intent.putExtra("cover", cover);
                        getActivity().startActivity(intent);
                    }
                });

                extendsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Built when clicked, so it uses the uid and token the global user holds
                        // at that moment.
                        String url = request.getExtendsUrl() + "?uid=" + MoneyTreeApplication.user.getUid() + "&token=" + MoneyTreeApplication.user.getToken();
                        Intent intent = new Intent(getActivity(), StubActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString(WebFragment.TITLE, "徒弟列表");
                        bundle.putString(WebFragment.GOTOURL, url);
                        intent.putExtra("bundle", bundle);
                        intent.putExtra("fragment", WebFragment.class);
                        startActivity(intent);
                    }
                });
            }
        }, new UserExtendRequest());
    }

    /**
     * Non-static inner class holding the parsed response. The string fields default to empty and
     * coverId to null until parse succeeds.
     */
    public class UserExtendRequest extends BaseJsonRequest {
        private String inviteCode = "";
        private String rule = "";
        private String desc = "";
        private String inviteUrl = "";
        private String helpUrl = "";
        private Integer coverId;
        private String extendsUrl = "";

        @Override
        public void parse(JSONObject json) {
            parseBaseConstructure(json);
            // When parseBaseConstructure leaves no available object, every field keeps its
            // default.
            if (null == availableJsonObject) {
                return;
            }
            try {
                // optString returns an empty string for missing keys. Note that the desc field is
                // read from the "description" key.
                inviteCode = availableJsonObject.optString("inviteCode");
                rule = availableJsonObject.optString("rule");
                desc = availableJsonObject.optString("description");
                inviteUrl = availableJsonObject.optString("inviteUrl");
                helpUrl = availableJsonObject.optString("helpUrl");
                extendsUrl = availableJsonObject.optString("extendsUrl");
                // optInt yields 0 when coverId is missing, so the cover URL is then built from
                // "0".
                coverId = availableJsonObject.optInt("coverId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getInviteCode() {
            return inviteCode;
        }

        public String getRule() {
            return rule;
        }

        public String getDesc() {
            return desc;
        }

        public String getInviteUrl() {
            return inviteUrl;
        }

        public String getHelpUrl() {
            return helpUrl;
        }

        public Integer getCoverId() {
            return coverId;
        }

        public String getExtendsUrl() {
            return extendsUrl;
        }
    }
}

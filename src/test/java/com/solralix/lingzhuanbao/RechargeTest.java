/*
 * Runs RechargeFragment inside StubActivity, which takes the fragment class and its arguments
 * bundle as intent extras. The bundle's RECHANGE_TYPE chooses where the product comes from: a
 * CommodityDetial in the task-list case, an OrderInfo in the order-list case. Submitting goes
 * through confirm, which clicks the button and accepts the confirmation prompt. The server's
 * answer then shows as a second dialog on success, or as a toast on failure.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.solralix.lingzhuanbao.db.UserInfoManager;
import com.solralix.lingzhuanbao.entity.CommodityDetial;
import com.solralix.lingzhuanbao.entity.OrderInfo;
import com.solralix.lingzhuanbao.fragment.RechargeFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A phone recharge order in StubActivity with RechargeFragment. */
public class RechargeTest extends AppTestBase {

    static StubActivity recharge(Bundle bundle) {
        return launch(StubActivity.class, new Intent(RuntimeEnvironment.getApplication(), StubActivity.class)
                .putExtra("fragment", RechargeFragment.class).putExtra("bundle", bundle));
    }

    /** Clicks confirm and OK in the prompt that follows. */
    static void confirm(StubActivity a) {
        a.findViewById(R.id.sure_rechange_button).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定提交充值吗？", alert());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void commodityRechargeToTheUsersNumber() throws Exception {
        login("13903000011");
        CommodityDetial item = new CommodityDetial();
        // The item is built from JSON through the entity's own FillThis, as a parsed server item
        // would be, and then handed to the fragment in its bundle.
        item.FillThis(new JSONObject("{\"id\":7,\"name\":\"10元话费\",\"thumb\":\"9001\"}"));
        Bundle bundle = new Bundle();
        bundle.putInt(RechargeFragment.RECHANGE_TYPE, RechargeFragment.REQUEST_TYPE_TASK_LIST);
        bundle.putSerializable(RechargeFragment.RECHANGE_COMMODITY_DETIAL, item);
        StubActivity a = recharge(bundle);
        assertEquals("话费充值", text(a, R.id.title));
        assertEquals("10元话费", text(a, R.id.commodity_desc));
        // With nothing typed, the number field starts out holding the logged-in user's stored
        // number.
        assertEquals("13903000011", text(a, R.id.phone_num));
        // A one-element array, so the lambda below can store the dialog it finds.
        AlertDialog[] done = new AlertDialog[1];
        confirm(a);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Right after confirm, the prompt is still the latest dialog, so the result dialog is
        // whichever newer dialog appears.
        assertTrue(waitFor(() -> (done[0] = ShadowAlertDialog.getLatestAlertDialog()) != prompt, 10000));
        // The success dialog shows its message in a custom TextView, not in the standard message
        // field.
        assertEquals("充值提交成功", ((TextView) shadowOf(done[0]).getView()).getText().toString());
        done[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(a::isFinishing, 3000));
    }

    @Test
    public void orderNumberFetchedEmptyAndRefused() throws Exception {
        login("13903000012");
        // a stored user without a number: the screen fetches it from the server
        MoneyTreeApplication.user.setTelphoneNum(null);
        // Written back so that the stored copy lacks the number too, not only the in-memory user.
        UserInfoManager.getInstance().updateUserInfo(MoneyTreeApplication.user);
        OrderInfo order = new OrderInfo();
        order.fillThis(new JSONObject("{\"id\":3,\"icon\":9002,\"name\":\"30元话费\",\"receiverMobile\":\"13700000000\"}"));
        Bundle bundle = new Bundle();
        bundle.putInt(RechargeFragment.RECHANGE_TYPE, RechargeFragment.REQUEST_TYPE_ORDER_LIST);
        bundle.putSerializable(RechargeFragment.RECHANGE_ORDER_INFO, order);
        StubActivity a = recharge(bundle);
        assertEquals("30元话费", text(a, R.id.commodity_desc));
        assertTrue(waitFor(() -> "13903000012".equals(text(a, R.id.phone_num)), 10000));
        assertEquals(1, MoneyTreeApplication.user.isLogin); // the fetched user stays signed in
        assertEquals(1, UserInfoManager.getInstance().getUserInfo().isLogin);

        EditText phone = a.findViewById(R.id.phone_num);
        phone.setText("");
        // The screen itself refuses an empty number with a toast and opens no prompt. That is why
        // the button is clicked directly here rather than through confirm.
        a.findViewById(R.id.sure_rechange_button).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        // A seven-digit number passes the screen's own check, since confirm finds the prompt. The
        // server then refuses the order, and a failure toast follows.
        phone.setText("1390300");
        confirm(a);
        assertTrue(waitFor(() -> "充值提交失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}

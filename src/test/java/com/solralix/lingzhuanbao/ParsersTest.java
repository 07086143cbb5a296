/*
 * Feeds each shop request parser a hand-built response envelope and checks what it reads, with no
 * network and no screen. Every parser gets its envelope from res: status 200, a fixed message, and
 * an attachment that is a bare array, a single object, an object holding a list, or absent. The ok
 * helpers check the envelope fields for both request base classes. The last block shows that a
 * missing attachment leaves lists empty and objects null.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solralix.util.request.BaseJsonArrayRequest;
import com.solralix.util.request.BaseJsonRequest;
import com.solralix.util.request.impl.AddressListRequest;
import com.solralix.util.request.impl.ClassifyRequest;
import com.solralix.util.request.impl.CommodityDetialRequest;
import com.solralix.util.request.impl.CommodityDetialsRequest;
import com.solralix.util.request.impl.CommodityListRequest;
import com.solralix.util.request.impl.MyCommodityTaskRequest;
import com.solralix.util.request.impl.OrderListRequest;
import com.solralix.util.request.impl.PlacardRequest;
import com.solralix.util.request.impl.SunOrderRequest;
import com.solralix.util.request.impl.SunWinsRequest;
import com.solralix.util.request.impl.UserInfoRequest;

import org.json.JSONObject;
import org.junit.Test;

/** The shop data parsers (no screen of the app reaches them), fed JSON shaped as they read it. */
public class ParsersTest extends AppTestBase {

    /**
     * One object carries every field any parser here reads, so the same text feeds them all.
     * org.json accepts its unquoted keys and single quotes.
     */
    static final String ITEM = "{id:7,name:'话费10元',thumb:'t7',receiverMobile:'13907000009',uid:'u7',token:'k7',mobile:'13907000009'}";
    /**
     * Two elements, the second a JSON null, so every list below must hold 2 entries: the null
     * element is filled as well, not skipped.
     */
    static final String ITEMS = "[" + ITEM + ",null]";

    /**
     * A null attachment leaves the key out entirely rather than setting it to null, so res(null)
     * gives {status:200,message:'成功'}.
     */
    static JSONObject res(String attachment) throws Exception {
        return new JSONObject("{status:200,message:'成功'" + (attachment == null ? "" : ",attachment:" + attachment) + "}");
    }

    static void ok(BaseJsonRequest r) {
        assertEquals(200, r.getStatus());
        assertEquals("成功", r.getMessage());
    }

    /**
     * Same check as above for the array-based requests. It needs its own overload because
     * BaseJsonArrayRequest is passed here as a separate type.
     */
    static void ok(BaseJsonArrayRequest r) {
        assertEquals(200, r.getStatus());
        assertEquals("成功", r.getMessage());
    }

    @Test
    public void parsersReadStatusMessageAndAttachment() throws Exception {
        // array attachments; the null element reaches fillThis; ClassifyRequest takes as many as sent
        AddressListRequest address = new AddressListRequest();
        address.parse(res(ITEMS));
        ok(address);
        assertEquals(2, address.getList().size());
        ClassifyRequest classify = new ClassifyRequest();
        classify.parse(res(ITEMS));
        ok(classify);
        assertEquals(2, classify.getClassifes().size());
        // object attachments
        CommodityDetialRequest detail = new CommodityDetialRequest();
        detail.parse(res(ITEM));
        ok(detail);
        assertEquals("话费10元", detail.getCommodityDetial().getName());
        CommodityDetialsRequest details = new CommodityDetialsRequest();
        details.parse(res(ITEM));
        assertEquals("t7", details.getCommodityDetial().getThumb());
        MyCommodityTaskRequest task = new MyCommodityTaskRequest();
        task.parse(res(ITEM));
        ok(task);
        UserInfoRequest user = new UserInfoRequest();
        user.parse(res(ITEM));
        assertEquals("13907000009", user.getUserInfo().getTelphoneNum());
        // lists inside the attachment object
        CommodityListRequest commodities = new CommodityListRequest();
        // Here the list sits under a key inside the attachment object. The key differs per parser:
        // list for most of them, orderModelList for orders.
        commodities.parse(res("{list:" + ITEMS + "}"));
        assertEquals(2, commodities.getCommodities().size());
        assertEquals(7, commodities.getCommodities().get(0).getId());
        OrderListRequest orders = new OrderListRequest();
        orders.parse(res("{orderModelList:" + ITEMS + "}"));
        ok(orders);
        assertEquals(2, orders.getOrders().size());
        assertEquals("13907000009", orders.getOrders().get(0).getReceiverMobile());
        PlacardRequest placards = new PlacardRequest();
        placards.parse(res("{list:" + ITEMS + "}"));
        assertEquals(2, placards.getPlacards().size());
        SunOrderRequest suns = new SunOrderRequest();
        // Besides the list, the sun parser reads title, titleUrl and newCount from the same
        // object. The wins parser below reads count instead of newCount.
        suns.parse(res("{list:" + ITEMS + ",title:'晒单',titleUrl:'http://www.app.example/sun',newCount:3}"));
        assertEquals(2, suns.getSuns().size());
        assertEquals("http://www.app.example/sun", suns.getUrl());
        assertEquals(3, suns.getUpdateSunNum());
        SunWinsRequest wins = new SunWinsRequest();
        wins.parse(res("{list:" + ITEMS + ",title:'中奖',titleUrl:'http://www.app.example/win',count:4}"));
        assertEquals(2, wins.getSunWins().size());
        assertEquals("中奖", wins.getTitle());
        assertEquals(4, wins.getCount());

        // a missing attachment: status and message still read, nothing filled
        ClassifyRequest noClassify = new ClassifyRequest();
        // A missing attachment still yields the status and message, and the list is left empty
        // rather than null.
        noClassify.parse(res(null));
        ok(noClassify);
        assertEquals(0, noClassify.getClassifes().size());
        OrderListRequest noOrders = new OrderListRequest();
        noOrders.parse(res(null));
        ok(noOrders);
        assertEquals(0, noOrders.getOrders().size());
        UserInfoRequest noUser = new UserInfoRequest();
        noUser.parse(res(null));
        assertNull(noUser.getUserInfo());
        SunWinsRequest noWins = new SunWinsRequest();
        noWins.parse(res(null));
        assertNull(noWins.getTitle());
    }
}

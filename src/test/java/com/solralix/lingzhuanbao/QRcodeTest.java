/*
 * Opens the face-to-face invite screen from the disciples tab and checks the QR code it draws, the
 * PNG it saves and the share it starts. The code's pixels come both from the ImageView's bitmap
 * and from the saved file read back through ImageIO. Both are decoded with ZXing and must give the
 * invite link built from the user's uid. Saving is then made to fail by putting a directory where
 * the file goes.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

/** Face-to-face invite from the disciples tab: the QR code of the invite link, saving it, one-key invite. */
public class QRcodeTest extends AppTestBase {

    /** Reads a generated (pure) QR code. */
    static String read(int[] pixels, int width, int height) throws Exception {
        // PURE_BARCODE tells ZXing that the image holds only the code, unrotated, so it skips
        // locating the code within a larger scene. RGBLuminanceSource takes ARGB ints row by row.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void qrCodeHoldsTheInviteLinkAndSaves() throws Exception {
        HomeActivity home = DisciplesTest.disciplesTab("13905000003");
        String uid = MoneyTreeApplication.user.getUid();
        // Waits until the invite code has loaded, meaning it is longer than 4 characters, before
        // opening the QR screen.
        assertTrue(waitFor(() -> text(home, R.id.extend_invite_code).length() > 4, 10000));
        home.findViewById(R.id.extend_face).performClick();
        QRcodeActivity qr = launch(QRcodeActivity.class, nextStarted());
        String link = "http://www.app.example/invite?inviteCode=" + uid;

        assertEquals("邀请码:" + uid, text(qr, R.id.invite_code));
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qcode)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Copies the bitmap into an int array row by row, with a stride equal to the width, as
        // RGBLuminanceSource expects.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals(link, read(pixels, code.getWidth(), code.getHeight()));

        qr.findViewById(R.id.action_view).performClick();
        assertEquals("图片已经保存到本地", ShadowToast.getTextOfLatestToast());
        BufferedImage saved = ImageIO.read(new File(Environment.getExternalStorageDirectory(), uid + ".png"));
        int w = saved.getWidth(), h = saved.getHeight();
        assertEquals(link, read(saved.getRGB(0, 0, w, h, null, 0, w), w, h));

        // a folder where the picture goes: it can't be written
        File blocked = new File(Environment.getExternalStorageDirectory(), uid + ".png");
        // The saved file is replaced by a non-empty directory of the same name, so the second save
        // can't write the file and the screen must report the failure.
        assertTrue(blocked.delete() && new File(blocked, "inside").mkdirs());
        qr.findViewById(R.id.action_view).performClick();
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());

        qr.findViewById(R.id.one_get_disciple).performClick();
        Intent share = nextStarted();
        assertEquals(ShareInviteActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(link, share.getStringExtra("targetUrl"));
        qr.findViewById(R.id.back).performClick();
        assertTrue(qr.isFinishing());
    }
}

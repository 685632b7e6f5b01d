/*
 * Robolectric tests for three helpers. PhoneLib must keep its list in storage across reloads, and
 * KtbDiscover must find a running desktop stub and return null once that stub is stopped. KtbSheet
 * menus, inputs and confirm dialogs must hand the user's choice back to their callbacks. The
 * PhoneLib test clears the library's private loaded flag between steps so each check reads from
 * storage again.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ktbstub.DesktopServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** PhoneLib、KtbDiscover、KtbSheet。 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test public void phoneLibKeepsItsListAcrossLoads() throws Exception {
        Context c = ctx();
        reload();
        assertEquals(2, PhoneLib.add(c, List.of(item("/m/1.mp4", "动画"), item("/m/2.mp4", "动画"))));
        // add() counts only new entries: /m/1.mp4 is already present, so only /m/3.mp3 is added.
        assertEquals(1, PhoneLib.add(c, List.of(item("/m/1.mp4", "动画"), item("/m/3.mp3", "儿歌"))));
        reload();
        assertEquals(3, PhoneLib.all(c).size());
        assertEquals(2, PhoneLib.countOfAlbum(c, "动画"));
        // A blank album name renames nothing, while a padded name is trimmed, so both items end up
        // in "卡通".
        assertEquals(0, PhoneLib.renameAlbum(c, "动画", "  "));
        assertEquals(2, PhoneLib.renameAlbum(c, "动画", " 卡通 "));
        assertEquals(1, PhoneLib.removeAlbum(c, "儿歌"));
        reload();
        List<String> albums = new ArrayList<>();
        for (KtbApi.Item it : PhoneLib.all(c)) albums.add(it.album);
        assertEquals(List.of("卡通", "卡通"), albums);
    }

    @Test public void discoverFindsTheAnnounceOrNothing() throws Exception {
        KtbEnv env = new KtbEnv();
        DesktopServer d = new DesktopServer(env.media, env.pan).start(0, 0, "127.0.0.1");
        // The stub is stopped in finally, so the second lookup finds nothing and returns null.
        try { assertEquals(d.base(), KtbDiscover.find(3000)); } finally { d.stop(); }
        assertNull(KtbDiscover.find(1500));
    }

    @Test public void sheetsHandBackTheChoice() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int[] picked = {-1};
        KtbSheet.menu(a, "操作", null, List.of("改名", "删除"), i -> picked[0] = i);
        Dialog menu = ShadowDialog.getLatestDialog();
        click(dlg(), "删除");
        assertEquals(1, picked[0]);
        // Picking a row both calls back with its index and dismisses the menu.
        assertFalse(menu.isShowing());

        String[] text = {null};
        KtbSheet.input(a, "改名", null, "  小猫 ", null, t -> text[0] = t);
        click(dlg(), "确定");
        // The entered text comes back trimmed of surrounding spaces.
        assertEquals("小猫", text[0]);

        boolean[] ran = {false};
        KtbSheet.confirm(a, "真的删？", null, "删除", true, () -> ran[0] = true);
        // Cancel must not run the action; only the confirm button does.
        click(dlg(), "取消");
        assertFalse(ran[0]);
        KtbSheet.confirm(a, "真的删？", null, "删除", true, () -> ran[0] = true);
        click(dlg(), "删除");
        assertTrue(ran[0]);
    }

    /**
     * Clears PhoneLib's private static loaded flag through reflection, so the next call loads from
     * storage.
     */
    private static void reload() throws Exception {
        Field f = PhoneLib.class.getDeclaredField("loaded");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    private static KtbApi.Item item(String path, String album) {
        KtbApi.Item it = new KtbApi.Item();
        it.id = PhoneLib.idOf(path); it.path = path; it.album = album;
        return it;
    }
}

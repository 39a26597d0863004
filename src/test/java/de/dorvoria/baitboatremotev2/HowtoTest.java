/*
 * Opens the manuals page of the about tabs and checks that the one bundled PDF is listed, has been
 * copied with content into the app's PDF storage, and opens through an ACTION_VIEW intent of type
 * application/pdf.
 */
package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.PDFHelper.PDFStorage;
import de.dorvoria.baitboatremotev2.Tabs.TabAboutActivity;

@RunWith(RobolectricTestRunner.class)
public class HowtoTest {

    @Test
    public void manualsTabListsTheAssetPdfAndOpensItInAViewer() {
        TabAboutActivity about = Robolectric.buildActivity(TabAboutActivity.class).setup().get();
        ((FragmentTabHost) about.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Idled so work posted by the tab switch runs before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView manuals = (ListView) about.findViewById(R.id.lstPDFList);
        assertEquals(1, manuals.getAdapter().getCount());
        assertEquals("Handbuch.pdf", manuals.getAdapter().getItem(0));
        // File.length is 0 for a missing file, so this checks both that the copy exists and that
        // it is not empty.
        assertTrue(new File(PDFStorage.getPDFStorageDir(about), "Handbuch.pdf").length() > 0);

        shadowOf(manuals).performItemClick(0);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().getPath().endsWith("/PDFFiles/Handbuch.pdf"));
    }
}

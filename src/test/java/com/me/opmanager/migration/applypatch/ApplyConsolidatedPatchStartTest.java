/*
 * Builds the main window on a fresh test home, shows it, then walks its component tree to find the
 * label that starts with "PREVIOUS PATCH" and checks that it names the 12300 release.
 */
package com.me.opmanager.migration.applypatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class ApplyConsolidatedPatchStartTest
{
    @Test
    void startShowsTheReleaseAsPreviousPatch() throws Exception {
        TestHome.create();
        // Created only after TestHome.create, so the window reads the test home.
        ApplyConsolidatedPatch window = new ApplyConsolidatedPatch();
        window.setVisible(true);
        try {
            assertEquals("PREVIOUS PATCH :  12300 Release", findPreviousPatchText(window.getContentPane()));
        } finally {
            window.dispose();
        }
    }

    /**
     * Depth-first search that returns the first matching label text, or null when there is none,
     * which makes the assertEquals fail instead of throwing.
     */
    private static String findPreviousPatchText(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel && ((JLabel) component).getText().startsWith("PREVIOUS PATCH")) {
                return ((JLabel) component).getText();
            }
            if (component instanceof Container) {
                String text = findPreviousPatchText((Container) component);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}

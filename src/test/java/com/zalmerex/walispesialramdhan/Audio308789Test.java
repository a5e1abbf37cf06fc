/*
 * Gives SectionTest one section's activity, button, playlist id, two expected titles and first
 * description, so the inherited tests check that section.
 */
package com.zalmerex.walispesialramdhan;

public class Audio308789Test extends SectionTest {
    @Override
    protected Class<? extends AndromoActivity> section() {
        return Audio308789.class;
    }

    @Override
    protected int button() {
        return R.id.open_audio308789;
    }

    @Override
    protected String playlistId() {
        return "Audio308789/playlist_791692_245788_308789";
    }

    @Override
    protected String[] titles() {
        return new String[]{"Tone E", "Tone F"};
    }

    @Override
    protected String firstDescription() {
        return "A one second tone at 698 Hz.";
    }
}

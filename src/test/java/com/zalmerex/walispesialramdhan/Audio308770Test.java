/*
 * Supplies SectionTest with this section's activity, opening button, playlist id, expected track
 * titles and first-track description, so the shared checks run against it.
 */
package com.zalmerex.walispesialramdhan;

public class Audio308770Test extends SectionTest {
    @Override
    protected Class<? extends AndromoActivity> section() {
        return Audio308770.class;
    }

    @Override
    protected int button() {
        return R.id.open_audio308770;
    }

    @Override
    protected String playlistId() {
        return "Audio308770/playlist_791692_245788_308770";
    }

    @Override
    protected String[] titles() {
        return new String[]{"Tone A", "Tone B"};
    }

    @Override
    protected String firstDescription() {
        return "A one second tone at 440 Hz.";
    }
}

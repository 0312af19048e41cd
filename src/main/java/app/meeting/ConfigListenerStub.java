package app.meeting;

import app.meeting.crop.ViewportConfig;

public class ConfigListenerStub implements ViewportConfig.ConfigListener
{
    /**
     * Takes the fragment but keeps nothing and adds no behaviour.
     */
    public ConfigListenerStub(CropFragment fragment) {}
}

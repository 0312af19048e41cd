/*
 * Implements CropFragment.CropListener with no members and ignores the fragment.
 */
package app.meeting;

public class ConfigListenerStub implements CropFragment.CropListener
{
    public ConfigListenerStub(CropFragment fragment) {}
}

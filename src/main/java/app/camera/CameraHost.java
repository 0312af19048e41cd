/*
 * Empty marker type: CameraDialog implements it, and CameraPreview and PreviewDialog store their
 * host through it.
 */
package app.camera;

public interface CameraHost
{

}

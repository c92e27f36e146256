package network.minutes.hardline.hw.core;

/**
 * An outgoing animated-QR stream: a part count and each frame's payload
 * (to render as a QR).
 */
public interface QrAnimation {
    String frame(int index);

    /**
     * Playback rate for cycling frames when rendering the animation.
     */
    int getFramesPerSecond();

    int getMaxFrameLength();

    int getPartCount();

    String getUrType();
}

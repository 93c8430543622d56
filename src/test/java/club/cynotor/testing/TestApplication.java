package club.cynotor.testing;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import club.cynotor.base.BaseApplication;

/**
 * The host's part: a device gives every app a native library dir, Robolectric does not, so SoLoader is put in test
 * mode before the real start-up runs. Each app start is a new process on a device: the process-wide singletons start
 * empty. The app's base-URL settings point at the server stand-in (started once) before any
 * app class reads them.
 */
public class TestApplication extends BaseApplication {
    @Override
    public void onCreate() {
        TestServer.get();
        try {
            NewProcess.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SoLoader.setInTestMode();
        super.onCreate();
        // Fresco keeps fetched images in native memory chunks (libimagepipeline.so), which Robolectric lacks; a device
        // has them. Java heap buffers instead, so remote images load and decode here.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }
}

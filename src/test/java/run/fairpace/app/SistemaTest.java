package run.fairpace.app;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SistemaTest {
    @Test
    public void aparelhoAnswersTheDevice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.callFromDart("run.fairpace.app/sistema", "aparelho", null);
        BinaryMessenger.Message resposta = dart.toDart.get(dart.toDart.size() - 1);
        assertEquals("success", resposta.kind);
        assertEquals(35, ((Map<?, ?>) resposta.value).get("sdk"));
    }
}

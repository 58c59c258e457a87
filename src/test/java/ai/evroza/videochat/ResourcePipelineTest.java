package ai.evroza.videochat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void appStringFromAaptReachesFirstCommitCode() {
        Context context = RuntimeEnvironment.getApplication();
        String name = context.getString(R.string.app_name);

        SpanAppendBuilder text = new SpanAppendBuilder(name + " ");
        text.appendSpan(ByteFormatter.formatSize(1536), new StyleSpan(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        assertEquals("Evroza 1.5 KB", text.toString());
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(name.length() + 1, text.getSpanStart(spans[0]));
    }
}

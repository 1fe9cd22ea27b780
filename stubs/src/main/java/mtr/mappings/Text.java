// Stand-in for the railway mod (MTR; not served by any registry here): its text helper.
package mtr.mappings;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

public interface Text {
    static class_5250 literal(String text) {
        return class_2561.method_43470(text);
    }
}

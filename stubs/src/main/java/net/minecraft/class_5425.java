// Stand-in for Minecraft's server level accessor (intermediary class_5425): only what the mod uses.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

public interface class_5425 extends class_1936, class_4538 {
    class_3218 method_8410();
    class_5819 method_8409();
    class_1266 method_8404(class_2338 pos);
    class_3610 method_8316(class_2338 pos);
    boolean method_8311(class_2338 pos);
    int method_8314(class_1944 layer, class_2338 pos);
    boolean method_22340(class_2338 pos);
    class_6880<class_1959> method_23753(class_2338 pos);
    boolean method_17892(class_1297 entity);
    boolean method_18026(class_238 box);
    class_1657 method_18459(double x, double y, double z, double distance, boolean creativeToo);
    void method_30771(class_1297 entity);
    <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter);
}

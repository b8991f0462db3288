// Stand-in for Minecraft's value input (intermediary class_11368): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;

public interface class_11368 {
    class_7225.class_7874 method_71414();
    <T> Optional<T> method_71418(MapCodec<T> codec);
    <T> Optional<T> method_71426(String key, Codec<T> codec);
    Optional<class_11368> method_71420(String key);
    <T> Optional<Iterable<T>> method_71435(String key, Codec<T> codec);
    Optional<String> method_71441(String key);
    Optional<int[]> method_71442(String key);
    int method_71424(String key, int fallback);
    long method_71425(String key, long fallback);
    float method_71423(String key, float fallback);
    double method_71422(String key, double fallback);
    boolean method_71433(String key, boolean fallback);
}

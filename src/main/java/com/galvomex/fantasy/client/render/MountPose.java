package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.core.anim.clip.PoseBuffer;
import com.galvomex.fantasy.core.cargo.Saddlebags;

import java.util.List;

/// Everything one frame of a mount shows, so the model reads nothing from the entity.
///
/// `buffer` is the sampled pose; `headYaw` and `headPitch` drive the idle look-around applied after it.
///
/// `chest` shows the chest bone, `containers` decides which saddlebags are fitted, `look` names
/// the look worn (null for none), and `escorts` the escort figures shown with it.
public record MountPose(
    PoseBuffer buffer,
    float headYaw,
    float headPitch,
    boolean lookAround,
    boolean saddled,
    boolean chest,
    boolean armored,
    Saddlebags.Harness harness,
    int containers,
    String look,
    List<String> escorts
) {
    /// The neutral frame: nothing moves, nothing is worn.
    public static final MountPose REST = new MountPose(null, 0, 0, false, false, false, false, Saddlebags.Harness.NONE, 0, null, List.of());
}

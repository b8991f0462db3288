/*
 * An untamed mount that passes func_184207_aI heads for a random spot within 5 blocks across and 4
 * up or down. It keeps going until the navigator's func_75500_f is true or the conditions stop
 * holding. On each tick it has a 1 in 50 chance to act on its first passenger. A player passenger
 * may tame it; otherwise the player raises its temper by 5. Then, if the mount was not tamed, the
 * code calls func_184226_ay and makeMad and sends entity event 6.
 */
package com.galvomex.fantasy.mount.entity.ai.goal;

import com.galvomex.fantasy.mount.core.Mountable;

import java.util.EnumSet;

import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.RandomPositionGenerator;
import net.minecraft.entity.ai.goal.Goal;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.ForgeEventFactory;

public class RunAroundLikeCrazyGoal<T extends AnimalEntity & Mountable> extends Goal {
	private final T mount;
	private final double speed;
	private double targetX;
	private double targetY;
	private double targetZ;

	public RunAroundLikeCrazyGoal(T mount, double speedIn) {
		this.mount = mount;
		this.speed = speedIn;
		this.func_220684_a(EnumSet.of(Goal.Flag.MOVE));
	}

	@Override
	public boolean func_75250_a() {
		if (!this.mount.isTame() && this.mount.func_184207_aI()) {
			Vector3d vector3d = RandomPositionGenerator.func_75463_a(this.mount, 5, 4);
			if (vector3d == null) {
				return false;
			} else {
				this.targetX = vector3d.field_72450_a;
				this.targetY = vector3d.field_72448_b;
				this.targetZ = vector3d.field_72449_c;
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public void func_75249_e() {
		this.mount.func_70661_as().func_75492_a(this.targetX, this.targetY, this.targetZ, this.speed);
	}

	@Override
	public boolean func_75253_b() {
		return !this.mount.isTame() && !this.mount.func_70661_as().func_75500_f() && this.mount.func_184207_aI();
	}

	@Override
	public void func_75246_d() {
		if (!this.mount.isTame() && this.mount.func_70681_au().nextInt(50) == 0) {
			Entity entity = this.mount.func_184188_bt().get(0);
			if (entity == null) {
				return;
			}

			if (entity instanceof PlayerEntity) {
				int i = this.mount.getTemper();
				int j = this.mount.getMaxTemper();
				// The j > 0 guard keeps nextInt from getting zero, which Random rejects. With
				// temper 40 and max 100, the taming chance is 40%. If the Forge event returns
				// true, taming is cancelled and the temper is raised instead.
				if (j > 0 && this.mount.func_70681_au().nextInt(j) < i && !ForgeEventFactory.onAnimalTame(this.mount, (PlayerEntity) entity)) {
					this.mount.setTamedBy((PlayerEntity) entity);
					return;
				}

				this.mount.increaseTemper(5);
			}

			this.mount.func_184226_ay();
			this.mount.makeMad();
			this.mount.field_70170_p.func_72960_a(this.mount, (byte) 6);
		}

	}
}

/*
 * Models every moving or animated object on the road in one class, with kind choosing behaviour.
 * Kind 1 moves the camera shift and plays car effects, 2 is a rival, 3 is traffic, 5 is a pickup,
 * and other kinds draw as plain animated sprites. Track position is a lap, a segment index, an
 * offset of 0..1023 inside the segment and a signed lateral coordinate, and moveSegments carries
 * offset overflow into segments and laps. Per-frame updaters (tick, updateRival, updateTraffic,
 * updateTimers, updateCrash, checkTrack, checkCollision) change physics and RaceCanvas state, then
 * project fills screen fields that render reads. Most maths is fixed point with 4096 as one, and
 * the effect slot, lane tables, frame tables and rivalStats are static and shared by all
 * instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Racer
{

	/**
	 * Leaves every field at its default, so gearSpeeds and stats stay null and must be assigned
	 * before reset or copyFrom is called.
	 */
	public Racer()
	{
	}

	/**
	 * Sets kind to -1, so render falls through to drawBody. A non-negative animation selects the
	 * starting animation segment, which needs the static frame tables loaded unless trackIndex is
	 * -1.
	 */
	public Racer(int type, int trackIndex, int animation, SpriteSheet sheet, boolean loop)
	{
		kind = -1;
		gearSpeeds = new int[4];
		this.trackIndex = trackIndex;
		if(animation >= 0)
			setFrame(animation);
		looping = loop;
		setSprite(sheet);
	}

	/**
	 * Like the other constructor but keeps type as kind, truncated to a byte.
	 */
	public Racer(int type, int variant, int trackIndex, int animation, SpriteSheet sheet, boolean loop)
	{
		kind = (byte)type;
		gearSpeeds = new int[4];
		this.trackIndex = trackIndex;
		if(animation >= 0)
			setFrame(animation);
		looping = loop;
		setSprite(sheet);
	}

	/**
	 * frameStarts[trackIndex] holds the first part index of each animation segment, so the next
	 * entry minus this one gives its part count. The requested part wraps modulo that count. For
	 * example, start 10, next start 14 and part 6 give 6 % 4 = 2, which reads entry 12. Frame
	 * number and tick count are read as unsigned bytes, and the offsets come from interleaved X,Y
	 * pairs at twice the index. An empty segment still moves the screen position but keeps the
	 * current frame.
	 */
	private void setFramePart(int segIndex, int part, int newx, int newy)
	{
		screenx = (short)newx;
		screeny = (short)newy;
		if(trackIndex == -1)
			return;
		short start = frameStarts[trackIndex][segIndex];
		int length;
		if((length = frameStarts[trackIndex][segIndex + 1] - start) == 0)
			return;
		part %= length;
		frameNo = frameCols[trackIndex][start + part] & 0xff;
		frameTicks = frameRows[trackIndex][start + part] & 0xff;
		offsetX = frameOffsetXY[trackIndex][start + part << 1];
		offsetY = frameOffsetXY[trackIndex][(start + part << 1) + 1];
		// Recording partIndex and segIndex lets animate continue from this part, and clearing
		// finished restarts a stopped one-shot animation.
		partIndex = part;
		this.segIndex = segIndex;
		finished = false;
	}

	private void setFrame(int segIndex)
	{
		setFramePart(segIndex, 0, screenx, screeny);
	}

	/**
	 * Drawing methods test usesSprite before usesImage, so this puts the object on the SpriteSheet
	 * path.
	 */
	private void setSprite(SpriteSheet sheet)
	{
		usesSprite = true;
		usesImage = false;
		sprite = sheet;
	}

	/**
	 * After this the object cannot be reset, copied from or collided with, because those read
	 * gearSpeeds and stats.
	 */
	final void release()
	{
		gearSpeeds = null;
		stats = null;
		System.gc();
	}

	/**
	 * Reset runs first, using this object's own gearSpeeds, so that array must already exist with
	 * four entries. The tuning values are then copied from other. curveSpeeds and stats are newly
	 * allocated, and stats is assumed to hold 12 entries.
	 */
	final void copyFrom(Racer other)
	{
		reset(0, 0, 0, 0);
		drag = other.drag;
		topSpeed = other.topSpeed;
		for(int j = 0; j < 4; j++)
			gearSpeeds[j] = other.gearSpeeds[j];
		curveSpeeds = new int[other.curveSpeeds.length];
		for(int j = 0; j < other.curveSpeeds.length; j++)
			curveSpeeds[j] = other.curveSpeeds[j];
		stats = new short[12];
		for(int j = 0; j < 12; j++)
			stats[j] = other.stats[j];
		steerLimit = other.steerLimit;
	}

	/**
	 * Each 1024 units of offset is one segment, and pakHeaders[18] is the number of segments in a
	 * lap. Example: offset 900 plus delta 300 gives 1200, which takes one step forward and leaves
	 * offset at 176. Reaching the segment count wraps segPos to 0 and increments segLap.
	 */
	private void moveSegments(int distDelta)
	{
		for(offset += distDelta; offset >= 1024; offset -= 1024)
		{
			// For kind 1 the camera shift accumulates the per-segment delta and height of each
			// segment that is left behind.
			if(kind == 1)
			{
				RaceCanvas.shiftX += RaceCanvas.segmentDelta[segPos];
				RaceCanvas.shiftY += RaceCanvas.segmentY[segPos];
			}
			segPos++;
			if(segPos == RaceCanvas.pakHeaders[18])
			{
				segLap++;
				segPos = 0;
			}
		}

		// Backward motion mirrors the forward loop: one segment per 1024 of negative offset,
		// wrapping to the last segment and decrementing the lap below 0.
		while(offset < 0) 
		{
			if(kind == 1)
			{
				RaceCanvas.shiftX -= RaceCanvas.segmentDelta[segPos];
				RaceCanvas.shiftY -= RaceCanvas.segmentY[segPos];
			}
			offset += 1024;
			segPos--;
			if(segPos < 0)
			{
				segPos = RaceCanvas.pakHeaders[18] - 1;
				segLap--;
			}
		}
	}

	/**
	 * Places the object at the given lap, segment and offset, then advances through moveSegments
	 * so lap wraps are handled. The previous-position fields are snapshot after the move, so the
	 * first swept collision or event scan does not span the jump.
	 */
	final void reset(int segLap, int segPos, int offset, int advance)
	{
		lateral = 200;
		prevLateral = lateral;
		this.segLap = segLap;
		this.segPos = segPos;
		this.offset = offset;
		moveSegments(advance);
		prevSegLap = this.segLap;
		prevOffset = this.offset;
		prevSegPos = this.segPos;
		airTime = 0;
		vertSpeed = 0;
		lateralDelta = 0;
		bonusType = 0;
		speed = 0;
		speedDelta = 0;
		moveStep = 0;
		gear = 1;
		// gear 1 is the starting gear, so targetSpeed starts at gearSpeeds[1].
		targetSpeed = gearSpeeds[gear];
		crashed = false;
		crashTimer = 0;
		crashing = false;
		steer = 0;
		steerDir = 0;
		steerLevel = 3;
		prevSteerDir = steerDir;
		prevSteerLevel = steerLevel;
		rivalIndex = -1;
		// Kind 1 starts the smoke jitter timer at its straight-line reload value of 1228.
		if(kind == 1)
		{
			smokeSeed = 0;
			smokeTimer = 1228;
			rivalIndex = 2;
		}
		state = -1;
		edgeState = 0;
	}

	/**
	 * Stores a rectangle that drawing uses instead of each part's own bounds while clipSet is
	 * true.
	 */
	final void flushClip(int x, int y, int width, int height)
	{
		clipSet = true;
		clipRect[0] = x;
		clipRect[1] = y;
		clipRect[2] = width;
		clipRect[3] = height;
	}

	/**
	 * Clears the override. The 208 by 208 values are only stored, because drawing ignores clipRect
	 * while clipSet is false.
	 */
	final void clearClip()
	{
		clipSet = false;
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = 208;
		clipRect[3] = 208;
	}

	public final void setPosition(int x, int y)
	{
		screenx = (short)x;
		screeny = (short)y;
	}

	/**
	 * The body spans lateral ± stats[6], the neutral half-width. The first lane whose span of
	 * laneX ± laneWidth/2 fully contains the body is returned. A body that straddles a lane line
	 * keeps fallbackLane, so the caller's last lane persists. Reads the static laneX and laneCount
	 * that updateLanes fills.
	 */
	private int findLane(int fallbackLane)
	{
		int leftEdge = lateral - stats[6];
		int rightEdge = lateral + stats[6];
		for(int j = 0; j < laneCount; j++)
		{
			int laneLeft = laneX[j] - RaceCanvas.laneWidth / 2;
			int laneRight = laneX[j] + RaceCanvas.laneWidth / 2;
			if(leftEdge >= laneLeft && rightEdge <= laneRight)
				return j;
		}

		return fallbackLane;
	}

	/**
	 * Same as distanceTo but on both objects' previous-frame positions.
	 */
	private int compareDistance(Racer other)
	{
		return segDistance(prevSegLap, prevSegPos, prevOffset, other.prevSegLap, other.prevSegPos, other.prevOffset);
	}

	/**
	 * Commands: 1 and 2 are side hits in opposite directions, 0 is a full crash with a launch, 4
	 * is a crash without a launch, and any other value (3 here) is a brief knock. Every command
	 * sets crashed.
	 */
	private void applyInput(int cmd)
	{
		crashed = true;
		crashing = false;
		if(cmd == 1)
		{
			if(kind == 1)
			{
				// Kind 1 is pushed so that steer plus the current curve drift is at least 50. For
				// example, steer 10 and lastLateralChange 20 give 30, so steer becomes 30.
				if(steer + lastLateralChange < 50)
					steer = 50 - lastLateralChange;
				playEffect(9, 819, false, 10);
				RaceCanvas.triggerShake(1638, 1, 0, 2);
			} else
			{
				steerDir = -1;
			}
			// A short knock of 1638, about 0.4 of a time unit, after which updateCrash clears
			// crashed.
			crashTimer = 1638;
			return;
		}
		if(cmd == 2)
		{
			if(kind == 1)
			{
				if(steer + lastLateralChange > -50)
					steer = -50 - lastLateralChange;
				playEffect(10, 819, false, 10);
				RaceCanvas.triggerShake(1638, 1, 0, 2);
			} else
			{
				steerDir = 1;
			}
			crashTimer = 1638;
			return;
		}
		if(cmd == 0)
		{
			crashing = true;
			crashTimer = 12288;
			// Chosen so that constant steer over the 12288 crash time would carry lateral to its
			// mirror position. Lateral 300 gives (-600 << 12) / 12288 = -200, and -200 over 12288
			// moves it by -600, to -300.
			steer = (-(lateral * 2) << 12) / crashTimer;
			// Only launches from the ground, so a second crash in mid-air does not reset the
			// vertical motion.
			if(airTime == 0)
			{
				vertSpeed = RaceCanvas.randRange(600, 1000) << 12;
				airTime = 1;
			}
			// For kind 1, a crash drops out of any boost gear and cancels the boost timer.
			if(kind == 1)
			{
				gear = 1;
				RaceCanvas.zoomTimer = 6144;
				boostTimer = 0;
				RaceCanvas.triggerShake(1638, 0, 1, 4);
				return;
			}
			RaceCanvas.setSlowMo();
			RaceCanvas.triggerShake(2457, RaceCanvas.randRange(-1, 2), RaceCanvas.randRange(-1, 2), 4);
			return;
		}
		if(cmd == 4)
		{
			crashing = true;
			crashTimer = 12288;
			return;
		}
		// Any other command is only the short knock, without crashing.
		crashTimer = 1638;
	}

	/**
	 * Tests whether [a-b, a+b] touches [center-width, center+width). For example, a 100, b 25,
	 * center 160 and width 30 give 125 < 130, so the result is false.
	 */
	private static boolean overlapsRange(int a, int b, int center, int width)
	{
		boolean flag = true;
		if(a + b < center - width)
			flag = false;
		if(a - b >= center + width)
			flag = false;
		return flag;
	}

	public final void tick()
	{
		animate();
	}

	// Draws the animation currently held in the effect slot.
	private static void drawCurrentEffect(int x, int y)
	{
		if(effectSlot >= 0)
			drawSlice(RaceCanvas.fxSprite, effectSlot, x, y, effectPos, effectLen);
	}

	/**
	 * A lower priority number wins. A request replaces a running effect only when the slot is
	 * empty or the current priority is strictly greater. With priority 10 running, a request at 0
	 * replaces it and another at 10 is ignored.
	 */
	static void playEffect(int slot, int len, boolean loop, int priority)
	{
		if(effectSlot == -1 || effectPriority > priority)
		{
			effectSlot = slot;
			effectPos = 0;
			effectLen = len;
			effectLoop = loop;
			effectPriority = priority;
		}
	}

	/**
	 * Maps elapsed over duration onto the parts of an animation segment: part = elapsed * length /
	 * duration. For example, length 6, duration 4608 and elapsed 2304 give part 3. Past the end it
	 * holds the last part and returns true. setFramePart also moves target to (x, y) before render
	 * draws it through RaceCanvas.gfx. A null target returns false.
	 */
	private static boolean drawSlice(Racer target, int animation, int x, int y, int elapsed, int duration)
	{
		boolean flag = false;
		if(null == target)
			return false;
		int length = target.frameLength(animation);
		int part;
		if((part = elapsed * length / duration) > length - 1)
		{
			part = length - 1;
			flag = true;
		}
		target.setFrame(animation);
		target.setFramePart(animation, part, x, y);
		target.render(RaceCanvas.gfx);
		return flag;
	}

	/**
	 * A looping effect subtracts its length to keep its phase. A one-shot effect is cleared once
	 * its position passes its length.
	 */
	static void tickEffect(int dt)
	{
		if(effectSlot >= 0)
		{
			effectPos += dt;
			if(effectPos > effectLen)
			{
				if(effectLoop)
				{
					effectPos -= effectLen;
					return;
				}
				stopEffect();
			}
		}
	}

	/**
	 * Advances speed, steering, curve drift, track position and jump height by dt, then updates
	 * the road-edge state. The previous position is saved first, because checkCollision sweeps
	 * between the two positions and tick detects lap changes from them.
	 */
	private void updatePhysics(int dt, int steerTarget, boolean onTrack)
	{
		prevLateral = lateral;
		prevOffset = offset;
		prevSegPos = segPos;
		prevSegLap = segLap;
		if(!crashed)
		{
			// With no target speed the object coasts down by drag per time unit and never goes
			// below zero.
			if(targetSpeed == 0)
			{
				speedDelta = -(drag * dt >> 12);
				speed += speedDelta;
				if(speed < 0)
					speed = 0;
			} else
			{
				speedDelta = speed;
				// Closes the fraction min(dt*topSpeed>>12, 4096)/4096 of the gap to targetSpeed.
				// Speed 100000, target 200000, dt 64 and topSpeed 4096 give a fraction of 64,
				// which adds 1562. speedDelta records only this approach step, before the constant
				// 2000-per-unit push that follows.
				speed += Math.min(Math.max(dt * topSpeed >> 12, 0), 4096) * (targetSpeed - speed) >> 12;
				speedDelta = speed - speedDelta;
				speed += 2000 * dt >> 12;
			}
			int steerStep;
			if(steerTarget == 0)
			{
				// With no steering input, steer returns toward zero by dt*steerLimit/stats[1] and
				// snaps to 0 once the step would overshoot. stats[1] must be non-zero.
				if(Math.abs(steerStep = (dt * steerLimit) / stats[1]) >= Math.abs(steer))
				{
					steer = 0;
				} else
				if(steer >= 0)
				{
					if(steer > 0)
						steer -= steerStep;
				} else
				{
					steer += steerStep;
				}
			} else
			{
				// With steering input, steer closes dt/stats[0] of the gap to the target. It moves
				// at least 1 unit, signed like the target, so small gaps still converge, and the
				// step doubles in the air.
				steerStep = dt * (steerTarget - steer) / stats[0];
				if(steer != steerTarget && steerStep == 0)
					steerStep = ((steerTarget >= 0) ? 1 : -1);
				if(airTime != 0)
					steerStep <<= 1;
				steer += steerStep;
			}
		}
		int effectiveSpeed = speed;
		// oversteer is static. Only kind 1 recomputes it, but every caller subtracts its current
		// value. Above 261688 half the excess is removed: speed 300000 has excess 38312, oversteer
		// 19156 and effective speed 280844.
		if(kind == 1)
			if(effectiveSpeed > 261688)
				oversteer = effectiveSpeed - 261688 - (effectiveSpeed - 261688 >> 1);
			else
				oversteer = 0;
		effectiveSpeed -= oversteer;
		if(onTrack)
		{
			// On track, the segment's curve drifts the object sideways in proportion to speed.
			// lastLateralChange keeps that drift rate for collision and hit responses.
			int curve = (RaceCanvas.segmentDelta[segPos] << 12) / 91;
			int grip = (effectiveSpeed << 12) / 91022;
			grip = (1100 * grip) >> 12;
			curve = (grip * curve) >> 12;
			lateral += (curve * dt) >> 12;
			lastLateralChange = curve;
		}
		// Steering moves lateral only while moving, and at half rate in the air.
		if(speed != 0)
			if(airTime == 0)
				lateral += (steer * dt) >> 12;
			else
				lateral += ((steer >> 1) * dt) >> 12;
		// Forward motion is speed per time unit divided by 40, in offset units.
		moveStep = ((effectiveSpeed * dt) >> 12) / 40;
		int prevSlope = RaceCanvas.segmentY[segPos];
		moveSegments(moveStep);
		lateralDelta = RaceCanvas.segmentY[segPos];
		landed = false;
		if(airTime == 0)
		{
			int slopeDrop;
			// A drop of more than 22 in segment height between the old and new segment launches a
			// jump. The launch speed comes from the old slope's sine times the distance moved, and
			// the start height from the new slope.
			if((slopeDrop = prevSlope - lateralDelta) > 22)
			{
				// sinTable is indexed with & 0x7ff, so it is read as 2048 entries.
				vertSpeed = (RaceCanvas.sinTable[prevSlope & 0x7ff] * moveStep) / dt;
				airTime = ((vertSpeed >> 12) * dt) >> 12;
				airTime -= (RaceCanvas.sinTable[lateralDelta & 0x7ff] * offset) >> 12;
				maxAir = airTime;
			}
		} else
		{
			// In the air, height integrates vertical speed, loses any rise of the ground, and
			// gravity takes 2200 per dt from vertical speed.
			airTime += ((vertSpeed >> 12) * dt) >> 12;
			airTime -= (RaceCanvas.sinTable[lateralDelta & 0x7ff] * moveStep) >> 12;
			if(airTime > maxAir)
				maxAir = airTime;
			vertSpeed -= dt * 2200;
			if(airTime <= 0)
			{
				landed = true;
				// A hard touchdown below -4915200 bounces: a crashing moving object keeps a
				// quarter of the speed, a normal landing on flat ground keeps a third. Any other
				// touchdown stops. landed is true for the frame of any touchdown.
				if(crashing && speed > 0 && vertSpeed < -4915200)
				{
					vertSpeed = -vertSpeed / 4;
					airTime = 1;
				} else
				if(vertSpeed < -4915200 && lateralDelta == 0)
				{
					vertSpeed = -(vertSpeed / 3);
					airTime = 1;
				} else
				{
					vertSpeed = 0;
					airTime = 0;
				}
			}
		}
		checkEdges();
	}

	/**
	 * Bits 2-3 of the segment flags count lanes closed on the left, and each closed lane moves the
	 * bound inward by laneWidth from -pakHeaders[8]. For example, 600, width 300 and one closed
	 * lane give -300.
	 */
	private int leftBound()
	{
		int blocked = (RaceCanvas.segmentFlags[segPos] >> 2) & 3;
		return -RaceCanvas.pakHeaders[8] + blocked * RaceCanvas.laneWidth;
	}

	/**
	 * Bits 4-5 of the segment flags count closed right lanes, mirrored from the right edge.
	 */
	private int rightBound()
	{
		int blocked = (RaceCanvas.segmentFlags[segPos] >> 4) & 3;
		return RaceCanvas.pakHeaders[8] - blocked * RaceCanvas.laneWidth;
	}

	/**
	 * Each boost gear change spends 1024 of RaceCanvas.trackEnd, so callers check that at least
	 * 1024 remains. It restarts the 20480 boost timer and sets event bit 0x80000. Gear 2 shakes
	 * with decay 250 and strength 2, any other gear with decay 150 and strength 3.
	 */
	private void setGear(int gear)
	{
		this.gear = gear;
		RaceCanvas.zoomTimer = 6144;
		if(this.gear == 2)
		{
			RaceCanvas.shakeDecay = 250;
			RaceCanvas.triggerShake(6144, 0, 1, 2);
		} else
		{
			RaceCanvas.shakeDecay = 150;
			RaceCanvas.triggerShake(6144, 0, 1, 3);
		}
		boostTimer = 20480;
		RaceCanvas.trackEnd -= 1024;
		RaceCanvas.eventBits |= 0x80000;
	}

	/**
	 * Half-widths come from stats[6 ± steerDir], so leaning changes each side's width. steerDir of
	 * -2..2 reads stats[4..8]. edgeState 1 means partly past a bound, 2 fully past it. edgeSide is
	 * 1 for left and 2 for right, and the right check runs last.
	 */
	private void checkEdges()
	{
		edgeState = 0;
		int leftEdge = lateral - stats[6 + steerDir];
		int rightEdge = lateral + stats[6 - steerDir];
		int leftLimit = leftBound();
		if(leftEdge < leftLimit)
		{
			edgeSide = 1;
			if(rightEdge < leftLimit)
				edgeState = 2;
			else
				edgeState = 1;
		}
		int rightLimit = rightBound();
		if(rightEdge > rightLimit)
		{
			edgeSide = 2;
			if(leftEdge > rightLimit)
			{
				edgeState = 2;
				return;
			}
			edgeState = 1;
		}
	}

	/**
	 * Any later playEffect fills the slot, because an empty slot always accepts.
	 */
	static void stopEffect()
	{
		effectSlot = -1;
		effectPos = 0;
		effectPriority = 100;
	}

	/**
	 * A collected pickup (crashed) is pinned half a player length ahead of the player, then pulled
	 * back toward where it was hit. The lateral and distance gaps captured in checkCollision are
	 * scaled by pickupTimer/1228, so it slides onto the car. pickupTimer 614 leaves half the gap.
	 */
	final void updateTimers(int delta)
	{
		if(!active)
			return;
		if(crashed)
		{
			lateral = RaceCanvas.playerCar.lateral;
			offset = RaceCanvas.playerCar.offset + (RaceCanvas.playerCar.stats[9] >> 1);
			segPos = RaceCanvas.playerCar.segPos;
			segLap = RaceCanvas.playerCar.segLap;
			if(pickupTimer > 0)
			{
				pickupTimer -= delta;
				if(pickupTimer < 0)
					pickupTimer = 0;
				lateral -= (lateralDelta * pickupTimer) / 1228;
				moveSegments(-(steerLimit * pickupTimer) / 1228);
				return;
			}
			// The call after pickupTimer reaches zero ends the pickup.
			active = false;
			crashing = false;
			return;
		}
		prevOffset = offset;
		prevSegPos = segPos;
		prevLateral = lateral;
		prevSegLap = segLap;
		steer = 0;
		// A pickup passed by more than 1024 is retired. Bonus types 2 and 3 also mark their spawn
		// segment, held in steerLimit, as -4096 so checkTrack does not spawn them again.
		if(distanceTo(RaceCanvas.playerCar) < -1024)
		{
			active = false;
			if(bonusType == 3 || bonusType == 2)
				RaceCanvas.spriteType[steerLimit] = -4096;
		}
	}

	static void clearScores()
	{
		for(int i = 0; i < 10; i++)
			scores[i] = 0;

	}

	/**
	 * Signed distance in offset units, 1024 per segment, positive when this object is ahead of
	 * other.
	 */
	final int distanceTo(Racer other)
	{
		return segDistance(segLap, segPos, offset, other.segLap, other.segPos, other.offset);
	}

	/**
	 * Example with 500 segments per lap: A at lap 1, segment 2, offset 100 and B at lap 0, segment
	 * 498, offset 900 are 500 - 496 = 4 segments apart, so the result is 4096 + 100 - 900 = 3296.
	 */
	private static int segDistance(int segLapA, int segPosA, int offsetA, int segLapB, int segPosB, int offsetB)
	{
		int lapSegments = (segLapA - segLapB) * RaceCanvas.pakHeaders[18];
		int segments = lapSegments + (segPosA - segPosB);
		return (segments << 10) + offsetA - offsetB;
	}

	/**
	 * Steering hysteresis below compares against the previous lean values, so they are stored
	 * before anything changes.
	 */
	final void tick(int dt)
	{
		prevSteerDir = steerDir;
		prevSteerLevel = steerLevel;
		tickEffect(dt);
		if(holdTimer > 0)
			holdTimer -= dt;
		// After the race the car coasts in gear 0 with no input, clearing crash and skid state,
		// and the update stops there.
		if(RaceCanvas.raceEnded)
		{
			RaceCanvas.bonusTimer = 0;
			gear = 0;
			targetSpeed = gearSpeeds[gear];
			crashTimer = 0;
			crashing = false;
			crashed = false;
			steer = 0;
			skidTimer = -1;
			updatePhysics(dt, 0, false);
			steerDir = 0;
			steerLevel = 3;
			stopEffect();
			RaceCanvas.eventBits |= 0x10000;
			return;
		}
		boolean onGround = (airTime == 0);
		// On the ground the default target is 0, which self-centres. In the air steer keeps
		// growing by steer/16 per time unit.
		int steerTarget = onGround ? 0 : steer + ((steer >> 4) * dt >> 12);
		// A key value of 1 counts as a fresh press and any positive value as held.
		boolean boostPressed = (RaceCanvas.keyPrev[5] == 1 || RaceCanvas.keyPrev[1] == 1);
		boolean boostHeld = (RaceCanvas.keyPrev[5] > 0 || RaceCanvas.keyPrev[1] > 0);
		if (!crashing)
		{
			if (RaceCanvas.keyPrev[3] > 0)
				steerTarget = -steerLimit;
			else if (RaceCanvas.keyPrev[4] > 0)
				steerTarget = steerLimit;

			// A negative value in key slot 2 returns to gear 1, a positive value drops to gear 0
			// and leaves any boost.
			if (RaceCanvas.keyPrev[2] < 0)
				gear = 1;
			else if (RaceCanvas.keyPrev[2] > 0)
			{
				if (gear != 0)
				{
					if(gear > 1)
						boostTimer = 0;
					gear = 0;
					RaceCanvas.zoomTimer = 6144;
				}
			} else if(RaceCanvas.trackEnd >= 1024 && !RaceCanvas.slowMo)
			{
				if(boostPressed)
				{
					if(gear < 2)
						setGear(2);
					else
					if(gear == 2)
						setGear(3);
				} else if(boostHeld && gear == 2 && boostTimer < 12288)
				{
					setGear(3);
				}
			} else if(RaceCanvas.trackEnd < 1024 && !RaceCanvas.flagEI && boostPressed)
			{
				RaceCanvas.scene = RaceCanvas.nextScene;
				RaceCanvas.prefLevel = 1;
				RaceCanvas.smsBody = "52945601199106";
				RaceCanvas.setScene(40);
				RaceCanvas.phase2 = 0;
				RaceCanvas.clearKeys();
			}
		}
		if(boostTimer > 0)
		{
			boostTimer -= dt;
			if(boostTimer <= 0)
			{
				// When the boost timer runs out while the key is held and reserve remains, 2048
				// more is spent and the gear stays. Otherwise the car drops to gear 1.
				if(boostHeld && RaceCanvas.trackEnd >= 1024)
				{
					RaceCanvas.trackEnd -= 1024;
					RaceCanvas.trackEnd -= 1024;
					RaceCanvas.eventBits |= 0x80000;
				} else
				{
					gear = 1;
					RaceCanvas.zoomTimer = 6144;
				}
			}
		}
		// In the air the target is the current speed, so the approach step in updatePhysics adds
		// nothing. A gear past the table gives target 0, which coasts.
		if(gear < gearSpeeds.length)
			targetSpeed = (onGround) ? gearSpeeds[gear] : speed;
		else
			targetSpeed = 0;
		// Off-road on the ground, gear 1 is capped at 136533 when partly off and 56888 when fully
		// off. Boost gears lose a quarter.
		if(edgeState != 0 && gear != 0 && onGround)
			targetSpeed = (gear < 2) ? ((edgeState != 1) ? 56888 : 136533) : (targetSpeed * 3 >> 2);
		if(gear > 0 && speed == 0)
			playEffect(16, 4096, false, 10);
		updatePhysics(dt, steerTarget, onGround && !crashing);
		// Sets raceFlags bit 4 on the frame segLap changes.
		if(prevSegLap != segLap)
			RaceCanvas.raceFlags |= 4;
		boolean grounded = airTime == 0;
		if(speed > 0 && grounded)
		{
			if(edgeState == 2)
				playEffect(15, 2048, false, 10);
			else
			if(edgeState == 1)
				playEffect(edgeSide != 1 ? 13 : 14, 2048, false, 10);
		}
		if(gear == 0)
		{
			steerDir = 0;
			steerLevel = 3;
		} else
		{
			// steerDir -2..2 uses bands at steerLimit*200/1024 and 800/1024, and a band is left
			// only below 150/1024 or 700/1024. With steerLimit 1024, steer 750 stays 2 if it was 2
			// and is 1 otherwise. Inside the dead zone the value steps one unit toward 0 per
			// frame.
			int currentSteer = steer;
			int dirNear = steerLimit * 200 >> 10;
			int dirFar = steerLimit * 800 >> 10;
			int dirNearRelease = steerLimit * 150 >> 10;
			int dirFarRelease = steerLimit * 700 >> 10;
			if(currentSteer > -dirFar && (currentSteer > -dirFarRelease || prevSteerDir != -2))
				if(currentSteer < dirFar && (currentSteer < dirFarRelease || prevSteerDir != 2))
					if(currentSteer > -dirNear && (currentSteer > -dirNearRelease || prevSteerDir != -1))
						if(currentSteer < dirNear && (currentSteer < dirNearRelease || prevSteerDir != 1))
						{
							if(steerDir > 0)
								steerDir--;
							else
							if(steerDir < 0)
								steerDir++;
						} else
						{
							steerDir = 1;
						}
					else
						steerDir = -1;
				else
					steerDir = 2;
			else
				steerDir = -2;

			// steerLevel 0..6 centred on 3 uses the same scheme with three bands: 200, 400 and 800
			// to enter, 150, 350 and 700 to leave.
			int levelNear = steerLimit * 200 >> 10;
			int levelMid = steerLimit * 400 >> 10;
			int levelFar = steerLimit * 800 >> 10;
			int levelNearRelease = steerLimit * 150 >> 10;
			int levelMidRelease = steerLimit * 350 >> 10;
			int levelFarRelease = steerLimit * 700 >> 10;

			if (currentSteer > -levelFar && (currentSteer > -levelFarRelease || prevSteerLevel != 0))
				if (currentSteer < levelFar && (currentSteer < levelFarRelease || prevSteerLevel != 6))
					if (currentSteer > -levelMid && (currentSteer > -levelMidRelease || prevSteerLevel != 1))
						if (currentSteer < levelMid && (currentSteer < levelMidRelease || prevSteerLevel != 5))
							if(currentSteer > -levelNear && (currentSteer > -levelNearRelease || prevSteerLevel != 2))
								if(currentSteer < levelNear && (currentSteer < levelNearRelease || prevSteerLevel != 4))
								{
									if(steerLevel > 3)
										steerLevel--;
									else
									if(steerLevel < 3)
										steerLevel++;
								} else
								{
									steerLevel = 4;
								}
							else
								steerLevel = 2;
						else
							steerLevel = 5;
					else
						steerLevel = 1;
				else
					steerLevel = 6;
			else
				steerLevel = 0;
		}
		// A crash touchdown plays effect 18 when it stays down and 17 when it bounces. A normal
		// landing shakes in proportion to the peak height: maxAir 150 gives impact 2048, shake
		// duration 1638 and strength 3.
		if (landed)
			if (crashing)
			{
				if (airTime == 0)
					playEffect(18, 6144, false, 0);
				else
					playEffect(17, 2457, false, 1);
			} else
			{
				int impact = (maxAir << 12) / 300;
				if (impact > 4096)
					impact = 4096;
				RaceCanvas.triggerShake(819 + ((1638 * impact) >> 12), 0, 1, (6 * impact) >> 12);
				playEffect(8, 2048, false, 10);
			}
		// Sets event bit 0x10000 whenever speed crosses a multiple of 2048.
		if ((speed << 1) >> 12 != ((speed - speedDelta) << 1) >> 12)
			RaceCanvas.eventBits |= 0x10000;
		// Lateral is clamped to ±(pakHeaders[8] + pakHeaders[9]), past the road bounds.
		if (lateral >= RaceCanvas.pakHeaders[8] + RaceCanvas.pakHeaders[9])
			lateral = RaceCanvas.pakHeaders[8] + RaceCanvas.pakHeaders[9];
		else if (lateral <= -(RaceCanvas.pakHeaders[8] + RaceCanvas.pakHeaders[9]))
			lateral = -(RaceCanvas.pakHeaders[8] + RaceCanvas.pakHeaders[9]);
		// curveIdx tracks where speed sits in curveSpeeds, which must be ascending. It moves up
		// while speed exceeds an entry and down, not below 1, while speed is under the one before.
		for (; curveIdx < curveSpeeds.length - 1 && speed > curveSpeeds[curveIdx]; curveIdx++);
		for (; curveIdx > 1 && speed < curveSpeeds[curveIdx - 1]; curveIdx--);
		if (speed > 0) 
		{
			if (speed > 227555)
			{
				rotorSpin -= dt;
				if (rotorSpin < 0)
					rotorSpin += 4096;
			}
			int laneIdx;
			// Lane index from the road's left edge. Negative positions subtract one more, so -100
			// with width 300 gives -1 rather than 0.
			if ((laneIdx = lateral + RaceCanvas.pakHeaders[8]) < 0) 
				laneIdx = laneIdx / RaceCanvas.laneWidth - 1;
			else
				laneIdx /= RaceCanvas.laneWidth;
			// laneMask keeps lane i at bit laneCount-i-1, so lane 0 is the highest bit.
			if (laneIdx < RaceCanvas.laneCount && laneIdx >= 0 && ((RaceCanvas.laneMask >> (RaceCanvas.laneCount - laneIdx - 1)) & 1) == 0)
			{
				treeSpin -= dt;
				if (treeSpin < 0)
					treeSpin += 4096;
			}
			updateSmoke(dt);
		}
		if (grounded) 
		{
			// On the ground, entering a hard lean of ±2 starts skid 11 (left) or 13 (right) at
			// phase 0, and leaving it ends the skid. Leaving the ground also ends it.
			if (prevSteerDir != steerDir || landed) 
			{
				if (Math.abs(steerDir) == 2) 
				{
					skidTimer = steerDir < 0 ? 11 : 13;
					skidPhase = 0;
				} else if (Math.abs(prevSteerDir) == 2) 
				{
					skidTimer = -1;
				}
			}
		} else if (skidTimer >= 0)
		{
			skidTimer = -1;
		}
		if (skidTimer >= 0)
			skidPhase += dt;
		// While flagEI is set trackEnd is kept full.
		if (RaceCanvas.flagEI)
			RaceCanvas.trackEnd = RaceCanvas.trackLen;
	}

	/**
	 * The reload is shorter the harder the lean: 409 at ±2, 819 at ±1 and 1228 straight. smokeSeed
	 * is the random vertical jitter drawCar adds.
	 */
	final void updateSmoke(int dt)
	{
		smokeTimer -= dt;
		if(smokeTimer <= 0)
		{
			smokeSeed = RaceCanvas.randRange(-1, 2);
			smokeTimer += steerDir != 0 ? ((Math.abs(steerDir) != 1) ? 409 : 819) : 1228;
		}
	}

	/**
	 * Active traffic moves speed toward targetSpeed at a fixed 34133 per time unit without
	 * overshoot.
	 */
	final void updateTraffic(int dt)
	{
		if(active)
		{
			prevLateral = lateral;
			prevSegPos = segPos;
			prevOffset = offset;
			prevSegLap = segLap;
			if(crashed)
			{
				state = 1;
			} else
			{
				if(speed != targetSpeed)
				{
					int accel = (34133 * dt) >> 12;
					if(speed < targetSpeed)
					{
						speed += accel;
						if(speed > targetSpeed)
							speed = targetSpeed;
					} else
					{
						speed -= accel;
						if(speed < targetSpeed)
							speed = targetSpeed;
					}
				}
				int steerGoal;
				// State 1, set while crashed, steers 200 past the road bound on the side away from
				// the player. Within 100 of that point targetSpeed halves on each frame.
				if(state == 1)
				{
					int edge;
					if(RaceCanvas.playerCar.lateral - lateral < 0)
					{
						edge = rightBound() + 200;
						if(lateral > edge - 100)
							targetSpeed >>>= 1;
					} else
					{
						edge = leftBound() - 200;
						if(lateral < edge + 100)
							targetSpeed >>>= 1;
					}
					steerGoal = edge - lateral;
				} else
				{
					steerGoal = bonusType - lateral;
				}
				// Steer closes (dt*4)/1024 of the gap to its goal, so dt 64 closes a quarter. The
				// factor is clamped at 4096.
				steer += ((Math.min(Math.max(dt << 2, 0), 4096)) * (steerGoal - steer)) >> 10;
			}
			lateral += (steer * dt) >> 12;
			moveStep = ((speed * dt) >> 12) / 40;
			moveSegments(moveStep);
			int gap;
			// Traffic more than 1500 behind or 8692 ahead of the player is retired.
			if((gap = distanceTo(RaceCanvas.playerCar)) < -1500 || gap > 8692)
			{
				active = false;
				return;
			}
		} else
		if(RaceCanvas.trafficOn)
		{
			// While traffic is on, an inactive slot respawns every spawnInterval. The first flag
			// is set when randRange(0,100) is below 20, the second when the player is faster than
			// a quarter of its gear 1 speed.
			RaceCanvas.spawnTimer -= dt;
			if(RaceCanvas.spawnTimer <= 0)
			{
				RaceCanvas.spawnTimer = RaceCanvas.spawnInterval;
				respawn(RaceCanvas.randRange(0, 100) < 20, RaceCanvas.playerCar.speed > RaceCanvas.playerCar.gearSpeeds[1] >> 2);
			}
		}
	}

	/**
	 * Both flags false place the object 1000 behind the player, otherwise it goes 8192 ahead.
	 * spawnAhead picks from lanes outside laneMask and gets a small negative speed.
	 */
	private void respawn(boolean spawnAhead, boolean spawnBehind)
	{
		if(RaceCanvas.raceEnded)
			return;
		steer = 0;
		speedDelta = 0;
		moveStep = 0;
		airTime = 0;
		crashed = false;
		crashTimer = 0;
		crashing = false;
		int advance = (!spawnAhead && !spawnBehind) ? -1000 : 8192;
		follow(RaceCanvas.playerCar, advance);
		prevOffset = offset;
		prevSegPos = segPos;
		prevLateral = lateral;
		prevSegLap = segLap;
		int laneRange;
		int laneMask;
		if(spawnAhead)
		{
			laneRange = RaceCanvas.laneCount - RaceCanvas.visibleLanes;
			laneMask = ~RaceCanvas.laneMask;
		} else
		{
			laneRange = RaceCanvas.visibleLanes;
			laneMask = RaceCanvas.laneMask;
		}
		int pick = RaceCanvas.randRange(1, laneRange + 1);
		// For example, laneRange 2 gives 125156 for pick 1 and 102400 for pick 2. With spawnAhead
		// the speed is -(speed >> 3), so pick 1 gives -15645.
		speed = 147911 - (pick * 45511) / laneRange;
		if(spawnAhead)
			speed = -(speed >> 3);
		// A negative targetSpeed selects image 0 in drawTraffic and makes checkCollision crash the
		// player on contact.
		targetSpeed = speed;
		int lane;
		// With no usable lane the object stays inactive, though its position has already moved.
		if((lane = pickLane(laneMask, pick, segPos)) < 0)
			return;
		lateral = RaceCanvas.laneStart + RaceCanvas.laneWidth * lane;
		// bonusType doubles as the lateral goal that state 0 steers toward.
		bonusType = lateral;
		steer = 0;
		state = 0;
		active = true;
	}

	/**
	 * Counts pick down over lanes whose bit is set in mask. Once it reaches zero, the first lane
	 * from there that is not closed at either edge is returned. Example: 4 lanes, mask 0b0110 and
	 * pick 2 give lane 2. Otherwise it falls back to the first open masked lane, and -1 means
	 * none.
	 */
	private static int pickLane(int mask, int pick, int segment)
	{
		byte lanes = RaceCanvas.laneCount;
		int leftBlocked = (RaceCanvas.segmentFlags[segment] >> 2) & 3;
		int rightBlocked = (RaceCanvas.segmentFlags[segment] >> 4) & 3;
		for(int i = 0; i < lanes; i++)
		{
			if(((mask >> lanes - i - 1) & 1) == 1)
				pick--;
			if(pick <= 0)
				if(i > leftBlocked - 1 && i < lanes - rightBlocked)
					return i;
		}

		for(int i = 0; i < RaceCanvas.laneCount; i++)
			if(((mask >> lanes - i - 1) & 1) == 1)
				if(i > leftBlocked - 1 && i < lanes - rightBlocked)
					return i;

		return -1;
	}

	/**
	 * Kinds 1, 2, 3 and 5 draw from the projected screenPx, screenPy and scale. Any other kind
	 * draws its animation frame at screenx and screeny.
	 */
	public final void render(Graphics g)
	{
		switch(kind)
		{
		case 1:
			drawCar(screenPx, screenPy);
			break;
		case 2:
			drawRival(screenPx, screenPy, scale);
			break;
		case 3:
			drawTraffic(screenPx, screenPy, scale);
			break;
		case 5:
			drawPickup(screenPx, screenPy, scale);
			break;
		default:
			drawBody(g, false);
			break;
		}
	}

	/**
	 * Pickup images start at index 2, one per bonus type.
	 */
	private void drawPickup(int x, int y, int scale)
	{
		RaceCanvas.drawRotated(2 + bonusType, scale, x, y, 0);
	}

	/**
	 * smokeSeed jitters the body vertically. Exhaust flames appear in gears above 1. The effect
	 * overlay shows in the air or in gears 0-1, shifted 17 pixels per steerDir step.
	 */
	private void drawCar(int x, int y)
	{
		y += smokeSeed;
		if(crashing)
		{
			drawWreck(x, y);
		} else
		{
			short part;
			if(steerDir == 0)
				part = -1;
			else
				part = stats[(steerDir & 1) == 1 ? 10 : 11];
			drawPart(x, y, part);
			int flags = 0;
			if(RaceCanvas.raceMode == 3)
				flags = 32;
			if(gear > 1)
				flags |= 2;
			drawFlames(flags);
		}
		if(airTime != 0 || gear <= 1)
			drawCurrentEffect(x - steerDir * 17, y);
	}

	/**
	 * Drawn at the ground line from project, six pixels up, using the player's steer level.
	 */
	final void drawShadow()
	{
		if(kind == 1 && !crashing)
			RaceCanvas.shadowSprite.drawBand(RaceCanvas.gfx, screenPx, screenBottom - 6, RaceCanvas.playerCar.steerLevel);
	}

	/**
	 * exhaustOffsets holds 35 entries per car, five for each of the 7 steer levels. Entries 1-2
	 * place the first flame and 3-4 the second. The frame alternates with the low bit of flicker:
	 * 84/85 and 80/81 in gear 3, 82/83 and 78/79 otherwise.
	 */
	private void drawFlames(int flags)
	{
		if((flags & 2) != 0)
		{
			int frontFlame = (gear == 3 ? 84 : 82) + (RaceCanvas.flicker & 1);
			int backFlame = (gear == 3 ? 80 : 78) + (RaceCanvas.flicker & 1);
			int y0 = RaceCanvas.exhaustOffsets[35 * RaceCanvas.carIndex + (5 * steerLevel) + 1];
			int y1 = RaceCanvas.exhaustOffsets[35 * RaceCanvas.carIndex + (5 * steerLevel) + 3];
			int x0 = RaceCanvas.exhaustOffsets[35 * RaceCanvas.carIndex + (5 * steerLevel) + 2];
			int x1 = RaceCanvas.exhaustOffsets[35 * RaceCanvas.carIndex + (5 * steerLevel) + 4];
			RaceCanvas.fxSprite.drawBand(RaceCanvas.gfx, screenPx + y0, screenPy + x0, frontFlame);
			RaceCanvas.fxSprite.drawBand(RaceCanvas.gfx, screenPx + y1, screenPy + x1, backFlame);
		}
	}

	/**
	 * Draws the player car's frame for this object's steerLevel.
	 */
	private void drawPart(int x, int y, int partIndex)
	{
		RaceCanvas.playerCar.drawBand(RaceCanvas.gfx, (short)x, (short)y, steerLevel);
	}

	/**
	 * Splits the 12288 crash into three phases by time left. Above 10752 it shows the first pose.
	 * From 6144 to 10752 it plays fxSprite animation 0 or 1, by side, over 4608 units. Below 6144
	 * it shows the final pose.
	 */
	private void drawWreck(int x, int y)
	{
		boolean useCar = true;
		short part = -1;
		int pose;
		if(crashTimer > 10752)
		{
			part = stats[11];
			pose = lateral < 0 ? 4 : 0;
		} else
		if(crashTimer > 6144)
		{
			pose = lateral < 0 ? 0 : 1;
			useCar = false;
		} else
		{
			part = stats[11];
			pose = lateral < 0 ? 6 : 7;
		}
		if(useCar)
		{
			if(kind == 1)
			{
				drawPart(x, y, part);
				return;
			}
			// For non-kind-1 wrecks, poses 6 and 7 add transform bit 2 and poses 6 and 0 add bit 1
			// to image 9.
			int transform = 0;
			if(pose == 6 || pose == 7)
				transform = 2;
			if(pose == 6 || pose == 0)
				transform |= 1;
			RaceCanvas.drawRotated(9, 4096, x, y, transform);
			return;
		}
		drawSlice(RaceCanvas.fxSprite, pose, x, y, 10752 - crashTimer, 4608);
	}

	/**
	 * Modes 0, 2, 3 and 4 put the rival 4608 ahead of the player at the centre, stopped, as the
	 * last car index with full health. Mode 3 also caps rival 0's health at 40. Mode 1 runs a
	 * single car with the rival off and health 130. Other modes change nothing.
	 */
	static void resetLap()
	{
		Racer rival = RaceCanvas.rivalCar;
		int mode;
		if((mode = RaceCanvas.raceMode) != 0 && mode != 2 && mode != 3 && mode != 4)
		{
			if(mode == 1)
			{
				RaceCanvas.carCount = 1;
				rival.active = false;
				rival.rivalIndex = 0;
				rivalStats[0][1] = 130;
				rivalStats[0][0] = 130;
				rival.restoreHealth();
			}
		} else
		{
			rival.reset(RaceCanvas.playerCar.segLap, RaceCanvas.playerCar.segPos, RaceCanvas.playerCar.offset, 4608);
			rival.rivalIndex = RaceCanvas.carCount - 1;
			rival.active = true;
			rival.lateral = 0;
			rival.state = 0;
			rival.speed = 0;
			rival.restoreHealth();
			if(mode == 3)
			{
				rivalStats[0][1] = 40;
				rivalStats[0][0] = rivalStats[0][1];
			}
		}
	}

	private void drawRival(int x, int y, int scale)
	{
		if(crashing)
		{
			drawWreck(x, y);
			// The first 819 units of a crash overlay effect 19 on the wreck.
			if(crashTimer > 11469)
				drawSlice(RaceCanvas.fxSprite, 19, x, y, 12288 - crashTimer, 819);
		} else
		{
			int frame;
			int transform;
			// Below full scale the straight frame is always used. Up close a lean shows frame 9,
			// mirrored for a right lean.
			if(scale < 4096)
			{
				frame = 8;
				transform = 0;
			} else
			{
				frame = steerDir == 0 ? 8 : 9;
				transform = steerDir < 0 ? 0 : 1;
			}
			RaceCanvas.drawRotated(frame, scale, x, y, transform);
			if(!RaceCanvas.raceEnded && rivalIndex >= 0)
				drawMarker(x, y, scale);
		}
	}

	private void drawTraffic(int x, int y, int scale)
	{
		if(targetSpeed < 0)
			RaceCanvas.drawRotated(0, scale, x, y, 0);
		else
			RaceCanvas.drawRotated(1, scale, x, y, 0);
	}

	/**
	 * Red for rivals, blue otherwise. Off-screen objects that are not far behind get an edge arrow
	 * at the 208-pixel screen bounds. Rivals outside modes 1 and 3 get a place badge, bumped by
	 * one when it matches rivalPlace. Objects behind get an arrow at the bottom, with x compressed
	 * when scale exceeds 8192.
	 */
	private void drawMarker(int x, int y, int markerScale)
	{
		int dist = distanceTo(RaceCanvas.playerCar);
		RaceCanvas.gfx.setColor(kind == 2 ? 0xff0000 : 0xff);
		if(RaceCanvas.notRacing)
			return;
		if(dist > -300)
		{
			if(x >= 208)
			{
				RaceCanvas.fillTri(196, 161, 196, 149, 208, 155);
				return;
			}
			if(x <= 0)
			{
				RaceCanvas.fillTri(12, 161, 12, 149, 0, 155);
				return;
			}
			if(kind == 2 && RaceCanvas.raceMode != 3 && RaceCanvas.raceMode != 1)
			{
				int place = rivalStats[rivalIndex][2];
				if(RaceCanvas.rivalPlace == rivalStats[rivalIndex][2])
					place++;
				RaceCanvas.uiSprite.drawBand(RaceCanvas.gfx, x, y + ((-32 * markerScale) >> 12), 15 + place);
			}
		} else
		{
			if(markerScale > 8192)
				x = (x << 13) / markerScale;
			RaceCanvas.fillTri(x, 193, x + 6, 187, x - 6, 187);
		}
	}

	/**
	 * Each call uses one tick. On expiry it steps to the next part, wrapping when looping, or sets
	 * finished and holds the last part.
	 */
	private void animate()
	{
		if(trackIndex != -1 && !finished)
		{
			frameTicks--;
			if(frameTicks <= 0)
			{
				partIndex++;
				short s = frameStarts[trackIndex][segIndex];
				int length = frameStarts[trackIndex][segIndex + 1] - s;
				if(partIndex >= length)
				{
					if(!looping)
					{
						finished = true;
						return;
					}
					partIndex = 0;
				}
				frameNo = frameCols[trackIndex][s + partIndex] & 0xff;
				frameTicks = frameRows[trackIndex][s + partIndex] & 0xff;
				offsetX = frameOffsetXY[trackIndex][s + partIndex << 1];
				offsetY = frameOffsetXY[trackIndex][(s + partIndex << 1) + 1];
			}
		}
	}

	/**
	 * Counts the parts in a frame from byte offsets into frameMeta, four bytes per part. Offsets
	 * 40 and 52 give 3 parts.
	 */
	private int frameSize(int frameIndex)
	{
		short start = frameOffsets[trackIndex][frameIndex];
		short end = frameOffsets[trackIndex][frameIndex + 1];
		return (end - start) >> 2;
	}


	/**
	 * Image mode reads a 4-byte rect of y, x, width and height, and draws it with anchor 0, which
	 * MIDP treats as top-left.
	 */
	public final void drawFrame(Graphics g, int x, int y, int partIndex)
	{
		if(clipSet)
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		else
			g.setClip(0, 0, 300, 300);
		if(usesSprite)
		{
			sprite.paintFrame(g, partIndex, x, y, 0);
			return;
		}
		if(usesImage)
		{
			Image img = image;
			byte rectData[] = frameData[trackIndex];
			int o1 = partIndex << 2;
			g.drawRegion(img, rectData[o1 + 1] & 0xff, rectData[o1] & 0xff, 
						 rectData[o1 + 2] & 0xff, rectData[o1 + 3] & 0xff, 0, x, y, 0);
		}
	}

	/**
	 * The meta entry at frameOffsets[rectIndex] + frameIndex*4 gives the rect id, then the y and x
	 * offsets. Width and height come from that rect. dst ends as x, y, width and height, all read
	 * as signed bytes.
	 */
	private void readFrameBox(int[] dst, int frameIndex, int rectIndex)
	{
		byte meta[] = frameMeta[trackIndex];
		int metaOffset = frameOffsets[trackIndex][rectIndex] + frameIndex * 4;
		byte rectId = meta[metaOffset];
		byte rects[] = frameData[trackIndex];
		dst[0] = meta[metaOffset + 2];
		dst[1] = meta[metaOffset + 1];
		int off = rectId * 4;
		dst[2] = rects[off + 2];
		dst[3] = rects[off + 3];
	}

	private int frameLength(int segIndex)
	{
		short start = frameStarts[trackIndex][segIndex];
		short end = frameStarts[trackIndex][segIndex + 1];
		return (end - start);
	}

	/**
	 * Builds the union box of every part, starting from a zero box at the origin, so the origin is
	 * always inside. Parts (-4,-10,8,10) and (2,-6,6,6) give left -4, top -10, width 12 and height
	 * 10. Anchor bit 1 puts the right edge at x and bit 2 the bottom at y; clear bits offset by
	 * left and top. No parts leave out all zeros.
	 */
	public final void getAnchoredBox(int[] out, int frameIndex, int x, int y, int anchor)
	{
		int frameCount = frameSize(frameIndex);
		out[3] = 0;
		out[2] = 0;
		out[1] = 0;
		out[0] = 0;
		if(frameCount <= 0)
			return;
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		for(int i = 0; i < frameCount; i++)
		{
			readFrameBox(out, i, frameIndex);
			int newLeft = Math.min(left, out[0]);
			int newTop = Math.min(top, out[1]);
			int newRight = Math.max(left + right, out[0] + out[2]) - newLeft;
			int newBottom = Math.max(top + bottom, out[1] + out[3]) - newTop;
			left = newLeft;
			top = newTop;
			right = newRight;
			bottom = newBottom;
		}

		if((anchor & 1) != 0)
			x -= left + right;
		else
			x += left;
		if((anchor & 2) != 0)
			y -= top + bottom;
		else
			y += top;
		out[0] = x;
		out[1] = y;
		out[2] = right;
		out[3] = bottom;
	}

	/**
	 * Each 4-byte part entry holds an id, a y offset, an x offset and flip bits, placed relative
	 * to the base point plus the current animation offset. flipMode bit 1 mirrors x offsets, bit 2
	 * mirrors y offsets, and each toggles the part's own flip bit.
	 */
	public final void drawBand(Graphics g, int x, int y, int segIndex)
	{
		int basex = x;
		int basey = y;
		int imgW = 0;
		int imgH = 0;
		Image img = null;
		SpriteSheet ss = null;
		if(usesSprite)
			ss = sprite;
		else if(usesImage)
		{
			img = image;
			imgW = img.getWidth();
			imgH = img.getHeight();
		}
		int fx = 0;
		int fy = 0;
		int fw = 0;
		int fh = 0;
		byte metaData[] = frameMeta[trackIndex];
		byte rectData[] = frameData[trackIndex];
		short start = frameOffsets[trackIndex][segIndex];
		short end = frameOffsets[trackIndex][segIndex + 1];
		for(int i = start; i < end; i += 4)
		{
			int id = metaData[i] & 0xff;
			int flip = metaData[i + 3] & 0xff;
			if(usesSprite)
			{
				fw = ss.frameSizes[id * 2] & 0xff;
				fh = ss.frameSizes[id * 2 + 1] & 0xff;
			} else
			if(usesImage)
			{
				id <<= 2;
				fx = rectData[id + 1] & 0xff;
				fy = rectData[id] & 0xff;
				fw = rectData[id + 2] & 0xff;
				fh = rectData[id + 3] & 0xff;
			}
			int originX = basex + offsetX;
			int originY = basey + offsetY;
			int dx;
			if((flipMode & 1) != 0)
			{
				dx = originX - metaData[i + 2];
				flip ^= 1;
			} else
			{
				dx = originX + metaData[i + 2];
			}
			int dy;
			if((flipMode & 2) != 0)
			{
				dy = originY - metaData[i + 1];
				flip ^= 2;
			} else
			{
				dy = originY + metaData[i + 1];
			}
			int clipW;
			int clipH;
			// Bit 4 marks a part drawn rotated, so its clip uses swapped width and height.
			if((flip & 4) != 0)
			{
				clipW = fh;
				clipH = fw;
			} else
			{
				clipW = fw;
				clipH = fh;
			}
			int transform;
			// Flip 1 maps to Sprite TRANS_MIRROR, 2 to TRANS_MIRROR_ROT180 and 3 to TRANS_ROT180.
			// Any other value, including those with bit 4, draws untransformed.
			switch(flip)
			{
			case 1:
				transform = 2;
				break;

			case 2:
				transform = 1;
				break;

			case 3:
				transform = 3;
				break;

			default:
				transform = 0;
				break;
			}
			if(usesSprite)
			{
				if(clipSet)
					g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				else
					g.setClip(dx, dy, clipW, clipH);
				ss.paintFrame(g, id, dx, dy, transform);
			} else
			if(usesImage)
			{
				// The region is clipped to the image and skipped when empty. Anchor 20 is
				// TOP|LEFT.
				if(fx + fw > imgW)
					fw = imgW - fx;
				if(fy + fh > imgH)
					fh = imgH - fy;
				if(fw > 0 && fh > 0)
				{
					if(clipSet)
						g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
					else
						g.setClip(dx, dy, clipW, clipH);
					g.drawRegion(img, fx, fy, fw, fh, transform, dx, dy, 20);
				}
			}
		}
	}

	/**
	 * For sprite-backed objects, copies each part's cached pixels into dst at (dx, dy) using the
	 * given row stride. A mirrored part is written right to left. There is no bounds clipping, so
	 * dst must cover every part.
	 */
	final void accumulateFrame(int[] dst, int x, int y, int stride, int segIndex)
	{
		int basex = x;
		int basey = y;
		Image img = null;
		int kind = 0;
		SpriteSheet sprite = null;
		if(usesSprite)
			sprite = this.sprite;
		else if(usesImage)
			img = image;
		if(sprite != null)
			kind = 1;
		else
		if(img == null)
			return;
		byte metaData[] = frameMeta[trackIndex];
		short start = frameOffsets[trackIndex][segIndex];
		short end = frameOffsets[trackIndex][segIndex + 1];
		for(int i = start; i < end; i += 4)
		{
			int id = metaData[i] & 0xff;
			int flip = metaData[i + 3] & 0xff;
			if(kind == 0)
			{
				id <<= 2;
			}
			int originX = basex + offsetX;
			int originY = basey + offsetY;
			int dx;
			if((flipMode & 1) != 0)
			{
				dx = originX - metaData[i + 2];
				flip ^= 1;
			} else
			{
				dx = originX + metaData[i + 2];
			}
			int dy;
			if((flipMode & 2) != 0)
			{
				dy = originY - metaData[i + 1];
				flip ^= 2;
			} else
			{
				dy = originY + metaData[i + 1];
			}
			int k;
			switch(flip)
			{
			case 1:
				k = 2;
				break;

			case 2:
				k = 1;
				break;

			case 3:
				k = 3;
				break;

			default:
				k = 0;
				break;
			}
			if(kind != 0)
			{
				if(k == 2)
				{
					for(int row = dy; row < dy + sprite.getHeight(id); row++)
					{
						int dstPos = row * stride + dx + sprite.getWidth(id) - 1;
						int srcPos = (row - dy) * sprite.getWidth(id);
						for(int col = 0; col < sprite.getWidth(id); col++)
						{
							dst[dstPos] = this.sprite.cachedFrames[id][srcPos];
							dstPos--;
							srcPos++;
						}

					}

				} else
				{
					for(int row = dy; row < dy + sprite.getHeight(id); row++)
					{
						int dstPos = row * stride + dx;
						int srcPos = (row - dy) * sprite.getWidth(id);
						for(int col = 0; col < sprite.getWidth(id); col++)
						{
							dst[dstPos] = sprite.cachedFrames[id + sprite.frameCount
															  * sprite.currentIndex][srcPos];
							dstPos++;
							srcPos++;
						}
					}
				}
			}
		}

	}
 

	/**
	 * Tests and resolves contact between this object and the player car. It returns early when
	 * already hit, the race is over, or heights differ by more than 100.
	 */
	final boolean checkCollision()
	{
		if(crashed)
			return false;
		Racer playerCar = RaceCanvas.playerCar;
		if(RaceCanvas.raceEnded)
			return false;
		if(Math.abs(airTime - playerCar.airTime) > 100)
			return false;
		short halfLeft;
		short halfRight;
		short bodyLength;
		// Pickups use a fixed 150 half-width and 200 length, others their stats at the current
		// lean.
		if(kind == 5)
		{
			halfLeft = 150;
			halfRight = 150;
			bodyLength = 200;
		} else
		{
			halfLeft = stats[6 + steerDir];
			halfRight = stats[6 - steerDir];
			bodyLength = stats[9];
		}
		short playerHalfLeft = playerCar.stats[6 + playerCar.steerDir];
		short playerHalfRight = playerCar.stats[6 - playerCar.steerDir];
		short playerLength = playerCar.stats[9];
		int dist1 = distanceTo(playerCar);
		int dist2 = compareDistance(playerCar);
		int nearest;
		int farthest;
		// Sweeps the longitudinal gap over both frames, nearest to farthest plus own length,
		// against the player's span 0..playerLength, so a fast pass cannot tunnel through.
		if(dist2 > dist1)
		{
			nearest = dist1;
			farthest = dist2 + bodyLength;
		} else
		{
			nearest = dist2;
			farthest = dist1 + bodyLength;
		}
		if(playerLength < nearest || farthest < 0)
			return false;
		int myLeft = lateral - halfLeft;
		int myRight = lateral + halfRight;
		// The player's lateral span also covers both frames.
		int playerMin = (playerCar.lateral >= playerCar.prevLateral) ? (playerCar.prevLateral - playerHalfLeft) : (playerCar.lateral - playerHalfLeft);
		int playerMax = (playerCar.lateral >= playerCar.prevLateral) ? (playerCar.lateral + playerHalfRight) : (playerCar.prevLateral + playerHalfRight);
		if(playerMax < myLeft || myRight < playerMin)
			return false;
		if(kind == 7)
		{
			return true;
		} else
		if(kind == 5)
		{
			// Pickup effects: 0 ends a running bonus timer, 1 adds 1024 to trackEnd up to
			// trackLen, 2 fills it, 3 and 4 add cash scaled by 2^raceGrade. Types 0 (when a bonus
			// timer is running), 2 and 3 clear their spawn segment through steerLimit.
			System.out.println((new StringBuffer()).append("BONUS TYPE: ").append(bonusType).toString());
			crashed = true;
			switch(bonusType)
			{
			default:
				break;

			case 0:
				if(RaceCanvas.bonusTimer > 0)
				{
					RaceCanvas.bonusTimer = 0;
					RaceCanvas.spriteType[steerLimit] = -4096;
					RaceCanvas.eventBits |= 2;
				}
				break;

			case 1:
				if(RaceCanvas.trackEnd < RaceCanvas.trackLen)
				{
					RaceCanvas.trackEnd += 1024;
					System.out.println("氮气：");
					if(RaceCanvas.trackEnd > RaceCanvas.trackLen)
						RaceCanvas.trackEnd = RaceCanvas.trackLen;
					RaceCanvas.eventBits |= 0x80000;
				}
				break;

			case 2:
				if(RaceCanvas.trackEnd < RaceCanvas.trackLen)
				{
					RaceCanvas.trackEnd = RaceCanvas.trackLen;
					RaceCanvas.eventBits |= 0x80000;
				}
				RaceCanvas.spriteType[steerLimit] = -4096;
				break;

			case 3:
				RaceCanvas.raceCash += RaceCanvas.rankCash[6] * (1 << RaceCanvas.raceGrade);
				System.out.println((new StringBuffer()).append("s_raceCash").append(RaceCanvas.raceCash).toString());
				RaceCanvas.statScores[13] += RaceCanvas.rankCash[6];
				RaceCanvas.eventBits |= 0x40;
				RaceCanvas.spriteType[steerLimit] = -4096;
				break;

			case 4:
				RaceCanvas.raceCash += RaceCanvas.rankCash[4] * (1 << RaceCanvas.raceGrade);
				RaceCanvas.statScores[13] += RaceCanvas.rankCash[4];
				RaceCanvas.eventBits |= 0x40;
				break;
			}
			// These must come after the switch, because steerLimit still held the spawn segment
			// above. It now holds the gap that updateTimers slides across.
			pickupTimer = 1228;
			lateralDelta = playerCar.lateral - lateral;
			steerLimit = -distanceTo(playerCar);
			return true;
		} else
		if(targetSpeed < 0)
		{
			if(RaceCanvas.graceTimer <= 0)
				playerCar.applyInput(0);
			return true;
		}
		// Relative motion of this object against the player, sideways (dx) and forward (dz). The
		// squared components become 4096ths of the whole. Motion 30 and 40 give side 1474 and
		// forward 2621. Zero relative motion counts as purely forward.
		int selfDx = lateral - prevLateral;
		int selfDz = moveStep;
		int otherDx = playerCar.lateral - playerCar.prevLateral;
		int otherDz = playerCar.moveStep;
		selfDx -= otherDx;
		selfDz -= otherDz;
		int lenSq = (selfDx * selfDx) + (selfDz * selfDz);
		if(lenSq == 0)
		{
			selfDz = 1;
			lenSq = 1;
		}
		int sideShare = ((selfDx * selfDx) << 12) / lenSq;
		int forwardShare = ((selfDz * selfDz) << 12) / lenSq;
		// Side push is half the steer difference weighted by the side share, at least 500, signed
		// by relative lateral motion.
		int impact = Math.abs(steer - (playerCar.steer + lastLateralChange)) * sideShare >> 12;
		int sidePush = (impact * 2048) >> 12;
		if(sidePush < 500)
			sidePush = 500;
		if(selfDx < 0)
			sidePush = -sidePush;
		// Forward push is the speed difference weighted by the forward share, at least 11377 when
		// there is forward relative motion, and never below -79644. Both pushes are applied
		// equally and oppositely.
		impact = Math.abs(speed - playerCar.speed) * forwardShare >> 12;
		int forwardPush = (impact * 4096) >> 12;
		if(selfDz != 0 && forwardPush < 11377)
			forwardPush = 11377;
		if(selfDz < 0)
			forwardPush = -forwardPush;
		if(forwardPush < -79644)
			forwardPush = -79644;
		steer -= sidePush;
		playerCar.steer += sidePush;
		speed -= forwardPush;
		playerCar.speed += forwardPush;
		// When pushed back while the player is now faster, this object is set 22755 above the
		// player's speed.
		if(forwardPush < 0 && playerCar.speed > speed)
			speed = playerCar.speed + 22755;
 
		boolean flag = false;
		// A mostly forward hit (share over 1024) moves this object out along the track: ahead of
		// the player's length if it was ahead, or back to level if it crossed from behind.
		// Otherwise, when overlapping, it is placed beside the player on its previous side.
		if(forwardShare > 1024)
		{
			if(lateral + halfRight > playerCar.lateral - playerHalfLeft && lateral - halfLeft < playerCar.lateral + playerHalfRight)
				if(dist2 > 0 && dist1 < playerLength)
					moveSegments(playerLength - dist1);
				else
				if(dist2 < 0 && dist1 > 0)
					moveSegments(-dist1);
		} else
		if(dist1 >= 0 && dist1 <= playerLength)
		{
			if(prevLateral < playerCar.prevLateral)
				lateral = playerCar.lateral - playerHalfLeft - halfRight;
			else
				lateral = playerCar.lateral + playerHalfRight + halfLeft;
			flag = true;
		}
		// Damage grows with the player's gear: 3, 6 in gear 2, 9 in gear 3.
		if(playerCar.gear == 2)
			deductHealth(6);
		else
		if(playerCar.gear == 3)
			deductHealth(9);
		else
			deductHealth(3);
		int health = currentHealth();
		// The object crashes at zero health, is knocked sideways after a side placement, or
		// otherwise gets the brief knock. The player gets command 1 when this object is on its
		// left and 2 otherwise.
		if(lateral < playerCar.lateral)
		{
			if(health <= 0)
				applyInput(0);
			else
			if(flag)
				applyInput(2);
			else
				applyInput(3);
			playerCar.applyInput(1);
		} else
		{
			if(health <= 0)
				applyInput(0);
			else
			if(flag)
				applyInput(1);
			else
				applyInput(3);
			playerCar.applyInput(2);
		}
		return true;
	}

	/**
	 * Active rivals follow the player's previous position. Crashing rivals only fall and slow, and
	 * after the race they match the player's speed straight ahead.
	 */
	final void updateRival(int dt)
	{
		if(!active)
			return;
		if(crashing)
		{
			updatePhysics(dt, 0, false);
			return;
		}
		if(RaceCanvas.raceEnded)
		{
			speed = targetSpeed = RaceCanvas.playerCar.speed;
			steer = 0;
			updatePhysics(dt, 0, false);
			steerDir = 0;
			steerLevel = 3;
			return;
		}
		int gap = segDistance(segLap, segPos, offset, RaceCanvas.playerCar.prevSegLap, RaceCanvas.playerCar.prevSegPos, RaceCanvas.playerCar.prevOffset);
		// Target is gear 1 speed times (28 - rivalIndex/2)/32. Index 4 gives 26/32.
		int targetLocal = RaceCanvas.playerCar.gearSpeeds[1] * (28 - (rivalIndex >> 1)) >> 5;
		// More than 9716 ahead: state 2, a sixteenth of that speed, and hand over to the next
		// index. Gaps 2048..9716 give state 0, -1000..2048 state 1, and below -1500 state 3 with a
		// handover back. Between -1500 and -1000 the state is kept.
		if(gap > 9716)
		{
			state = 2;
			targetLocal >>= 4;
			switchLane(false);
		} else
		if(gap > 2048)
			state = 0;
		else
		if(gap > -1000)
			state = 1;
		else
		if(gap < -1500)
		{
			state = 3;
			switchLane(true);
		}
		if(!crashed)
		{
			// In mode 3, rival 0 behind the player takes the player's speed, offset and lap.
			if(rivalIndex == 0 && gap < 0 && RaceCanvas.raceMode == 3)
			{
				targetSpeed = RaceCanvas.playerCar.speed;
				speed = targetSpeed;
				offset = RaceCanvas.playerCar.prevOffset;
				segLap = RaceCanvas.playerCar.prevSegLap;
			}
			// Lateral eases toward the centre by 3/4 per time unit. Lateral 400 with dt 64 moves
			// to 395.
			lateral += dt * (-lateral * 12 >> 4) >> 12;
			targetSpeed = targetLocal;
		}
		updatePhysics(dt, 0, false);
	}

	/**
	 * Generic sprite drawing. flags bit 1 hides the object. Screen position is screenx/screeny
	 * minus the camera, with finishFlag added to y unless ignoreCam, using the animation's current
	 * frameNo.
	 */
	private void drawBody(Graphics g, boolean ignoreCam)
	{
		if((flags & 1) != 0)
			return;
		int bodyX = screenx;
		int bodyY = screeny;
		if(!ignoreCam)
		{
			bodyX -= RaceCanvas.camX;
			bodyY -= RaceCanvas.camY - RaceCanvas.finishFlag;
		}
		int imgW = 0;
		int imgH = 0;
		Image img = null;
		SpriteSheet ss = null;
		if(usesSprite)
			ss = sprite;
		else
		if(usesImage)
		{
			img = image;
			imgW = img.getWidth();
			imgH = img.getHeight();
		}
		int rx = 0;
		int ry = 0;
		int rw = 0;
		int rh = 0;
		byte metaData[] = frameMeta[trackIndex];
		byte rectData[] = frameData[trackIndex];
		short start = frameOffsets[trackIndex][frameNo];
		short end = frameOffsets[trackIndex][frameNo + 1];
		for(int i = start; i < end; i += 4)
		{
			int id = metaData[i] & 0xff;
			int flip = metaData[i + 3] & 0xff;
			if(usesSprite)
			{
				rw = ss.frameSizes[id * 2] & 0xff;
				rh = ss.frameSizes[id * 2 + 1] & 0xff;
			} else
			if(usesImage)
			{
				id <<= 2;
				rx = rectData[id] & 0xff;
				ry = rectData[id + 1] & 0xff;
				rw = rectData[id + 2] & 0xff;
				rh = rectData[id + 3] & 0xff;
			}
			int tx = bodyX + offsetX;
			int ty = bodyY + offsetY;
			int dx;
			if((flipMode & 1) != 0)
			{
				dx = tx - metaData[i + 2];
				flip ^= 1;
			} else
			{
				dx = tx + metaData[i + 2];
			}
			int dy;
			if((flipMode & 2) != 0)
			{
				dy = ty - metaData[i + 1];
				flip ^= 2;
			} else
			{
				dy = ty + metaData[i + 1];
			}
			int clipW;
			int clipH;
			// Rotated parts shift left by their height unless x-mirrored, and up by their width
			// when y-mirrored, before drawing.
			if((flip & 4) != 0)
			{
				if((flip & 1) == 0)
					dx -= rh;
				if((flip & 2) != 0)
					dy -= rw;
				clipW = rh;
				clipH = rw;
			} else
			{
				clipW = rw;
				clipH = rh;
			}
			int transform;
			switch(flip)
			{
			case 1:
				transform = 2;
				break;

			case 2:
				transform = 1;
				break;

			case 3:
				transform = 3;
				break;

			default:
				transform = 0;
				break;
			}
			if(usesSprite)
			{
				// With ignoreCam and no stored clip, the existing clip is left as it is.
				if(ignoreCam)
				{
					if(clipSet)
						g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				} else
				if(clipSet)
					g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				else
					g.setClip(dx, dy, clipW, clipH);
				ss.paintFrame(g, id, dx, dy, transform);
			} else
			if(usesImage)
			{
				if(rx + rw > imgW)
					rw = imgW - rx;
				if(ry + rh > imgH)
					rh = imgH - ry;
				if(rw > 0 && rh > 0)
				{
					if(clipSet)
						g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
					else
						g.setClip(dx, dy, clipW, clipH);
					g.drawRegion(img, rx, ry, rw, rh, transform, dx, dy, 20);
				}
			}
		}

	}
 
	/**
	 * While crashing the timer counts down to 0. Kind 1 decays speed and steer by min(1.5*dt,
	 * 4096)/4096 per call, about 2.3% at dt 64. It ends through the WRECKED scene once slow,
	 * nearly straight, grounded and timed out.
	 */
	final void updateCrash(int dt)
	{
		if(crashing)
		{
			if(crashTimer > dt)
				crashTimer -= dt;
			else
				crashTimer = 0;
			if(kind == 1)
			{
				speed += Math.min(Math.max((dt * 3) >> 1, 0), 4096) * (0 - speed) >> 12;
				steer += Math.min(Math.max((dt * 3) >> 1, 0), 4096) * (0 - steer) >> 12;
				if(speed < 11377 && Math.abs(steer) < 50 && airTime == 0 && crashTimer == 0)
				{
					RaceCanvas.endTimer = 400;
					RaceCanvas.setSceneArg(RaceCanvas.WRECKED, RaceCanvas.BACK_ON_ROAD);
					return;
				}
			} else
			{
				// Other crashed objects run at 28/32 of the player's speed so they fall behind.
				// Past 1024 behind the crash ends, and rivals (kind 2) hand over to the next index
				// back.
				speed = RaceCanvas.playerCar.speed * 28 >> 5;
				if(speed < 0)
					speed = 0;
				if(distanceTo(RaceCanvas.playerCar) < -1024)
				{
					crashed = false;
					crashing = false;
					if(kind == 2)
					{
						active = false;
						switchLane(true);
						return;
					}
				}
			}
		} else
		if(crashTimer > 0)
		{
			crashTimer -= dt;
			if(crashTimer <= 0)
			{
				crashed = false;
				if(kind != 1)
				{
					steerDir = 0;
					steerLevel = 3;
				}
			}
		}
	}

	/**
	 * Hands this rival object over to the neighbouring rival index, only in modes 0, 2, 3 and 4.
	 * Mode 2 skips rivals with zero health. An index out of range leaves everything unchanged.
	 * Going left places it 9216 ahead of the player, otherwise 1000 behind, with its place one
	 * better or worse than the previous rival.
	 */
	private void switchLane(boolean goLeft)
	{
		if(RaceCanvas.raceMode != 0 && RaceCanvas.raceMode != 2 && RaceCanvas.raceMode != 3 && RaceCanvas.raceMode != 4)
			return;
		int next = rivalIndex;
		if(RaceCanvas.raceMode == 2)
			if(!goLeft)
			{
				do
					++next;
				while(next < RaceCanvas.carCount && rivalStats[next][0] == 0);
			} else
			{
				do
					--next;
				while(next >= 0 && rivalStats[next][0] == 0);
			}
		else
			next += goLeft ? -1 : 1;
		if(next < 0 || next >= RaceCanvas.carCount)
			return;
		int prevIndex = rivalIndex;
		reset(RaceCanvas.playerCar.prevSegLap, RaceCanvas.playerCar.prevSegPos, RaceCanvas.playerCar.prevOffset, goLeft ? 9216 : -1000);
		rivalStats[next][2] = rivalStats[prevIndex][2] + (goLeft ? -1 : 1);
		rivalIndex = next;
		if(goLeft)
			state = 0;
		else
			state = 3;
		updateLanes(false);
		lateral = nearestFreeLane(0);
		active = true;
		speed = RaceCanvas.playerCar.speed;
		restoreHealth();
	}

	/**
	 * Lane centres start at laneStart and are laneWidth apart. The tables hold 4 entries, so
	 * laneCount must not exceed 4. laneTarget and otherLane are refreshed through findLane for
	 * this object and the player.
	 */
	private void updateLanes(boolean blockAhead)
	{
		byte lc = RaceCanvas.laneCount;
		int wi = RaceCanvas.laneWidth;
		int ha = RaceCanvas.laneWidth >> 1;
		int start = RaceCanvas.laneStart;
		laneCount = lc;
		laneX[0] = start;
		for(int i = 1; i < laneCount; i++)
			laneX[i] = laneX[i - 1] + wi;

		for(int i = 0; i < laneCount; i++)
			laneBlocked[i] = false;

		laneTarget = findLane(laneTarget);
		otherLane = RaceCanvas.playerCar.findLane(otherLane);
		int dist;
		// An active bonus sprite up to 20480 ahead blocks the first lane its width overlaps.
		if(RaceCanvas.bonusSprite.active && (dist = RaceCanvas.bonusSprite.distanceTo(this)) >= 0 && dist < 20480)
		{
			for(int i = 0; i < laneCount; i++)
			{
				laneBlocked[i] = false;
				if(overlapsRange(laneX[i], ha / 2, RaceCanvas.bonusSprite.lateral, RaceCanvas.bonusSprite.stats[6]))
				{
					laneBlocked[i] = true;
					break;
				}
			}

		}
		int blockedLeft = (RaceCanvas.segmentFlags[segPos] >> 2) & 3;
		for(int i = 0; i < blockedLeft; i++)
			laneBlocked[i] = true;

		int blockedRight = (RaceCanvas.segmentFlags[segPos] >> 4) & 3;
		for(int i = RaceCanvas.laneCount - 1; i >= RaceCanvas.laneCount - blockedRight; i--)
			laneBlocked[i] = true;

		// When exactly level with the player, every lane on the player's side is blocked except
		// the player's own lane. Otherwise only the player's lane is blocked.
		if(blockAhead)
		{
			int myLat = lateral;
			int theirLat = RaceCanvas.playerCar.lateral;
			int theirHalf = RaceCanvas.playerCar.stats[6] << 1;
			int cmp;
			if((cmp = compareDistance(RaceCanvas.playerCar)) == 0)
				if(myLat > theirLat)
				{
					for(int i = 0; i < laneCount; i++)
						if(laneX[i] <= theirLat + theirHalf / 2)
							if(i != otherLane)
								laneBlocked[i] = true;

				} else
				{
					for(int i = 0; i < laneCount; i++)
						if(laneX[i] >= theirLat + theirHalf / 2)
							if(i != otherLane)
								laneBlocked[i] = true;

				}
			else
				laneBlocked[otherLane] = true;
		}
	}

	/**
	 * Returns the free lane nearest target. Ties go to the higher index because an equal distance
	 * replaces the result: target 1 with lanes 0 and 2 free gives 2. All lanes blocked give -1.
	 */
	private static int nearestFreeLane(int target)
	{
		int result = -1;
		for(int i = 0; i < laneCount; i++)
			if(!laneBlocked[i])
				if(result == -1)
				{
					result = i;
				} else
				{
					int distA = Math.abs(target - i);
					int distB = Math.abs(target - result);
					if(distA < distB)
						result = i;
					else
					if(distA == distB)
						result = i;
				}

		return result;
	}

	/**
	 * Copies the target's track position, then moves by advance with lap wrapping.
	 */
	final void follow(Racer target, int advance)
	{
		segPos = target.segPos;
		offset = target.offset;
		segLap = target.segLap;
		moveSegments(advance);
	}

	/**
	 * Needs rivalIndex >= 0.
	 */
	private void restoreHealth()
	{
		rivalStats[rivalIndex][0] = rivalStats[rivalIndex][1];
	}

	/**
	 * Walks every segment entered since the last frame, wrapping at the lap end. The top nibble of
	 * spriteType is the event type, and only kind 1 acts on events.
	 */
	final void checkTrack()
	{
		if(RaceCanvas.raceEnded || crashing)
			return;
		short half1 = stats[6 + steerDir];
		short half2 = stats[6 - steerDir];
		int leftX = lateral - half1;
		int rightX = lateral + half2;
		int seg = prevSegPos;
		while(seg != segPos)
		{
			seg = (seg + 1) % RaceCanvas.pakHeaders[18];
			short event;
			int eventType = (event = RaceCanvas.spriteType[seg]) & 0xf000;
			if(kind == 1)
			{
				// Segment mark 208 crashes a car that is over the edge.
				if((RaceCanvas.segmentMarks[seg] & 0xff) == 208 && edgeState != 0)
					applyInput(0);
				if(eventType == 0x3000)
				{
					System.out.println("F3D!!!!");
					short shorts[];
					// A 0x3000 event indexes obstacleLines with its low 11 bits. A missing list
					// ends the scan early. Bit 0x800 swaps and negates each pair.
					if((shorts = RaceCanvas.obstacleLines[event & 0x7ff]) == null)
						return;
					boolean flip = (event & 0x800) != 0;
					int len = shorts.length;
					for(int j = 0; j < len; j += 2)
					{
						int sx = shorts[j];
						int sy = shorts[j + 1];
						if(flip)
						{
							sx ^= sy;
							sy ^= sx;
							sx ^= sy;
							sx = -sx;
							sy = -sy;
						}
						// A pair overlapping the body by less than 100 on one side pushes the car
						// out with a side hit. A deeper overlap moves it and crashes it.
						int dy1 = sy - leftX;
						int dx2 = rightX - sx;
						if(dy1 > 0 && dx2 > 0)
							if(dy1 < 100)
							{
								lateral = sy + half1;
								prevLateral = lateral;
								applyInput(1);
							} else
							if(dx2 < 100)
							{
								lateral = sx - half2;
								prevLateral = lateral;
								applyInput(2);
							} else
							{
								moveSegments(-offset + ((segPos - seg) << 10));
								applyInput(0);
							}
					}

				}
				short spawnType;
				// -4096 marks a spent spawn entry.
				if((spawnType = RaceCanvas.spriteType[seg]) == -4096)
					continue;
				// A plain non-negative value spawns that bonus type into the first free of 32
				// pickups, 20 segments ahead with lap wrap and raised 100. Nothing spawns in the
				// last 50 segments of the final lap. The source segment is kept in steerLimit.
				if(spawnType >= 0 && eventType == 0)
				{
					if(segLap >= RaceCanvas.lastLap && seg + 50 >= RaceCanvas.pakHeaders[18])
						continue;
					short spawnX = RaceCanvas.roadSpriteX[seg];
					for(int j = 0; j < 32; j++)
					{
						if(!RaceCanvas.pickups[j].active)
						{
							Racer pickup = RaceCanvas.pickups[j];
							pickup.active = true;
							pickup.crashed = false;
							pickup.segPos = seg + 20;
							pickup.segLap = segLap;
							if(pickup.segPos >= RaceCanvas.pakHeaders[18])
							{
								pickup.segPos -= RaceCanvas.pakHeaders[18];
								pickup.segLap++;
							}
							pickup.offset = 0;
							pickup.lateral = spawnX;
							pickup.airTime = 100;
							pickup.prevSegPos = pickup.segPos;
							pickup.prevOffset = pickup.offset;
							pickup.prevLateral = pickup.lateral;
							pickup.prevSegLap = pickup.segLap;
							pickup.bonusType = spawnType;
							pickup.steerLimit = seg;
							break;
						}
					}
					continue;
				}
				// 0x8000 crashes without a launch, only on the ground.
				if(eventType == 0x8000)
				{
					if(airTime == 0)
						applyInput(4);
					continue;
				}
				if(eventType == 0x5000)
					continue;
				// 0xb000 starts a fade from its low 12 bits up to the last lap.
				if(eventType == 0xb000)
				{
					if(segLap <= RaceCanvas.lastLap)
						RaceCanvas.startFade(event & 0xfff);
					continue;
				}
				// 0x9000 sets traffic: 4095 turns it off, any other value sets the spawn interval
				// in thousands. Mode 1 with no active rival applies it at once.
				if(eventType == 0x9000)
				{
					int interval;
					if((interval = event & 0xfff) == 4095)
					{
						RaceCanvas.trackTraffic = false;
					} else
					{
						RaceCanvas.trackTraffic = true;
						RaceCanvas.spawnInterval = interval * 1000;
					}
					if(RaceCanvas.raceMode == 1 && !RaceCanvas.rivalCar.active)
						RaceCanvas.trafficOn = RaceCanvas.trackTraffic;
				}
			}
		}

		if(!crashing && edgeState != 0)
		{
			// Segment flag bits 0-1 mark walls: 1 left, 2 right, 3 both.
			int wallFlags = RaceCanvas.segmentFlags[segPos] & 3;
			boolean wallLeft = wallFlags == 3 || wallFlags == 1;
			boolean wallRight = wallFlags == 3 || wallFlags == 2;
			if(kind == 1)
			{
				if(edgeSide == 1 && wallLeft)
				{
					lateral = leftBound() + half1;
					applyInput(1);
				}
				if(edgeSide == 2 && wallRight)
				{
					lateral = rightBound() - half2;
					applyInput(2);
					return;
				}
			} else
			if(crashed && (edgeState == 1 && edgeSide == 1 && wallLeft || edgeState == 1 && edgeSide == 2 && wallRight || edgeState == 2))
			{
				deductHealth(currentHealth());
				applyInput(0);
			}
		}
	}

	/**
	 * Kinds 1 and 3 and objects without a rival index report a fixed 100.
	 */
	final int currentHealth()
	{
		if(kind == 1)
			return 100;
		if(kind == 3)
			return 100;
		if(rivalIndex >= 0)
			return rivalStats[rivalIndex][0];
		return 100;
	}

	private void deductHealth(int amount)
	{
		// && binds first, so kind 2 always takes damage and kind 4 only outside a knock. Health
		// never drops below 0.
		if(kind == 2 || kind == 4 && crashTimer <= 0)
		{
			rivalStats[rivalIndex][0] -= amount;
			if(rivalStats[rivalIndex][0] < 0)
				rivalStats[rivalIndex][0] = 0;
		}
	}

	// Projects the racer onto the screen using the given road slice; false when behind the camera.
	final boolean project(int slice)
	{
		int depth;
		// Depth, x and y interpolate from the slice start by its per-unit delta scaled by
		// offset/4096. Zero or negative depth means behind the camera.
		if((depth = (RaceCanvas.sliceDz[slice] * offset >> 12) + RaceCanvas.sliceZ[slice]) <= 0)
			return false;
		int worldX = (RaceCanvas.sliceDx[slice] * offset >> 12) + lateral + RaceCanvas.sliceX[slice];
		int worldY = (RaceCanvas.sliceDy[slice] * offset >> 12) + RaceCanvas.sliceY[slice];
		// 104 is the centre of the 208-pixel screen. Jump height lifts the drawn y, while
		// screenBottom keeps the ground line for the shadow.
		int px = 104 + worldX * RaceCanvas.focalLength / depth;
		int groundY = RaceCanvas.horizonY - worldY * RaceCanvas.focalLength / depth;
		int py;
		if(airTime == 0)
		{
			py = groundY;
		} else
		{
			int liftedY = worldY + airTime;
			py = RaceCanvas.horizonY - liftedY * RaceCanvas.focalLength / depth;
		}
		// 2621440 is 640*4096, so depth 640 gives scale 4096, full size.
		int projectedScale = 2621440 / depth;
		screenPx = px;
		screenPy = py;
		screenBottom = groundY;
		scale = projectedScale;
		return true;
	}

	/**
	 * -1 when no skid is active, otherwise skid effect 11 or 13.
	 */
	static int skidTimer;
	static int skidPhase;
	static int treeSpin;
	static int rotorSpin;
	static int oversteer;
	static int smokeSeed;
	static int smokeTimer;
	static int holdTimer;
	static int boostTimer;
	static int curveIdx;
	/**
	 * Curve drift rate from the last updatePhysics on track, shared by all objects.
	 */
	static int lastLateralChange;
	static int laneCount;
	static int laneTarget;
	static int otherLane;
	/**
	 * Fixed at 4 lanes, the limit for laneCount.
	 */
	static int laneX[] = new int[4];
	static boolean laneBlocked[] = new boolean[4];
	/**
	 * All frame tables are indexed by trackIndex first.
	 */
	static byte frameCols[][];
	static byte frameRows[][];
	static byte frameOffsetXY[][];
	static byte frameMeta[][];
	static byte frameData[][];
	static short frameOffsets[][];
	static short frameStarts[][];
	/**
	 * Must be ascending for the curveIdx walk in tick.
	 */
	int curveSpeeds[];
	int topSpeed;
	int drag;
	int gearSpeeds[];
	/**
	 * Entry 0 divides steer response, 1 divides steer return, 4..8 are half-widths by lean with 6
	 * neutral, 9 is body length, 10 and 11 are part ids.
	 */
	short stats[];
	/**
	 * Per rival: [0] health, [1] maximum health, [2] place.
	 */
	static int rivalStats[][];
	static int scores[] = new int[10];
	boolean active;
	int rivalIndex;
	int kind;
	public int segIndex;
	int partIndex;
	int frameNo;
	int frameTicks;
	byte offsetX;
	byte offsetY;
	public boolean looping = true;
	public boolean finished = false;
	public int flipMode;
	public int flags = 0;
	public short screenx;
	public short screeny;
	int trackIndex;
	boolean usesSprite;
	boolean usesImage;
	SpriteSheet sprite;
	Image image;
	int state;
	int gear;
	int targetSpeed;
	int speedDelta;
	int moveStep;
	boolean crashing;
	boolean crashed;
	int crashTimer;
	int steerDir;
	int prevSteerDir;
	int segLap;
	int segPos;
	/**
	 * Position inside the current segment, 0..1023.
	 */
	int offset;
	int lateral;
	int prevLateral;
	int prevSegLap;
	int prevSegPos;
	int prevOffset;
	int speed;
	/**
	 * Height above the road. Zero means grounded.
	 */
	int airTime;
	int maxAir;
	int vertSpeed;
	boolean landed;
	int edgeState;
	int edgeSide;
	int steer;
	/**
	 * Pickups reuse this for the spawn segment and later the captured gap.
	 */
	int steerLimit;
	/**
	 * Lean 0..6, with 3 straight.
	 */
	int steerLevel = 3;
	int prevSteerLevel;
	int pickupTimer;
	/**
	 * Traffic reuses this as its lateral goal.
	 */
	int bonusType;
	/**
	 * Holds segment height while driving, and the lateral gap for a collected pickup.
	 */
	int lateralDelta;
	boolean clipSet = false;
	int clipRect[] = new int[4];
	int screenPx;
	int screenPy;
	int screenBottom;
	int scale;
	/**
	 * Static, so only one effect runs at a time for all instances.
	 */
	static int effectSlot;
	static int effectPos;
	static int effectLen;
	static boolean effectLoop;
	static int effectPriority;

}

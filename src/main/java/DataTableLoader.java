import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class DataTableLoader {

	private DataTableLoader() {
	}

	/**
	 * Reads a named table of typed 3-level jagged arrays. Returns null on null input or on an
	 * unknown type name.
	 */
	public static DataTable load(DataInputStream in) throws IOException {
		if (in == null)
			return null;
		String name = in.readUTF();
		byte count;
		TableEntry[] entries = new TableEntry[count = in.readByte()];
		for (int c = 0; c < count; c++) {
			String entryName = in.readUTF();
			// Type names are compared in lower case, so the file's case does not matter.
			String type = in.readUTF().toLowerCase();
			short m = in.readShort();
			Object data = null;
			int t = -1;
			if (type.equals("string")) {
				t = 0x0000;
				// Row lengths are read first for all rows; the following short is read and
				// discarded.
				String[][][] _data = new String[m][][];
				for (int r = 0; r < _data.length; r++)
					_data[r] = new String[in.readShort()][];
				in.readShort();
				for (int r = 0; r < _data.length; r++)
					for (int i = 0; i < _data[r].length; i++) {
						_data[r][i] = new String[in.readShort()];
						for (int j = 0; j < _data[r][i].length; j++) {
							_data[r][i][j] = in.readUTF();
						}
					}
				data = _data;
			} else if (type.equals("boolean")) {
				t = 0x0001;
				boolean[][][] _data = new boolean[m][][];
				for (int r = 0; r < _data.length; r++)
					_data[r] = new boolean[in.readShort()][];
				in.readShort();
				for (int r = 0; r < _data.length; r++)
					for (int i = 0; i < _data[r].length; i++) {
						_data[r][i] = new boolean[in.readShort()];
						for (int j = 0; j < _data[r][i].length; j++)
							_data[r][i][j] = in.readBoolean();
					}
				data = _data;
			} else if (type.equals("byte")) {
				t = 0x0002;
				byte[][][] _data = new byte[m][][];
				for (int r = 0; r < _data.length; r++)
					_data[r] = new byte[in.readShort()][];
				in.readShort();
				for (int r = 0; r < _data.length; r++)
					for (int i = 0; i < _data[r].length; i++) {
						_data[r][i] = new byte[in.readShort()];
						for (int j = 0; j < _data[r][i].length; j++)
							_data[r][i][j] = in.readByte();
					}
				data = _data;
			} else if (type.equals("short")) {
				t = 0x0003;
				short[][][] _data = new short[m][][];
				for (int r = 0; r < _data.length; r++)
					_data[r] = new short[in.readShort()][];
				in.readShort();
				for (int r = 0; r < _data.length; r++)
					for (int i = 0; i < _data[r].length; i++) {
						_data[r][i] = new short[in.readShort()];
						for (int j = 0; j < _data[r][i].length; j++)
							_data[r][i][j] = in.readShort();
					}
				data = _data;
			} else if (type.equals("int")) {
				t = 0x0004;
				int[][][] _data = new int[m][][];
				for (int r = 0; r < _data.length; r++)
					_data[r] = new int[in.readShort()][];
				in.readShort();
				for (int r = 0; r < _data.length; r++)
					for (int i = 0; i < _data[r].length; i++) {
						_data[r][i] = new int[in.readShort()];
						for (int j = 0; j < _data[r][i].length; j++)
							_data[r][i][j] = in.readInt();
					}
				data = _data;
			} else if (type.equals("long")) {
				t = 0x0005;
				long[][][] _data = new long[m][][];
				for (int r = 0; r < _data.length; r++)
					_data[r] = new long[in.readShort()][];
				in.readShort();
				for (int r = 0; r < _data.length; r++)
					for (int i = 0; i < _data[r].length; i++) {
						_data[r][i] = new long[in.readShort()];
						for (int j = 0; j < _data[r][i].length; j++)
							_data[r][i][j] = in.readLong();
					}
				data = _data;
			}

			// One unknown type discards the whole table, not just that entry.
			if (data == null)
				return null;
			entries[c] = new TableEntry(entryName, (byte) t, data);
		}
		return new DataTable(name, entries);
	}

	/**
	 * The same class also serves as a particle system; each particle holds 6 shorts: alive, x, y,
	 * vx, vy and a tick countdown.
	 */
	private DataTableLoader(int maxParticles) {
		particles = new short[maxParticles][6];
	}

	public static DataTableLoader create(int frameIndex, int type,
			int maxParticles, int[] sampleRange, int[] sampleBounds,
			int spawnInterval, int velocityX, int velocityY, int minAccelX, int maxAccelX,
			int minAccelY, int maxAccelY) {
		DataTableLoader system = new DataTableLoader(
				maxParticles);
		if (frameIndex >= 0 && type >= 0) {
			system.sprites = new Effect[maxParticles];
			for (int r = 0; r < system.sprites.length; r++)
				system.sprites[r] = new Effect((short) frameIndex,
						(short) type, -1, false);
		}
		system.spawnRange = new int[0x0004];
		// sampleRange and sampleBounds must each hold at least 4 ints, or arraycopy throws.
		System.arraycopy(sampleRange, 0x0000, system.spawnRange, 0x0000, 0x0004);
		system.bounds = new int[0x0004];
		System.arraycopy(sampleBounds, 0x0000, system.bounds, 0x0000, 0x0004);
		system.velX = velocityX;
		system.velY = velocityY;
		system.minAccelX = minAccelX;
		system.maxAccelX = maxAccelX;
		system.minAccelY = minAccelY;
		system.maxAccelY = maxAccelY;
		system.spawnInterval = spawnInterval;
		system.reset();
		return system;
	}

	public void reset() {
		if (particles == null)
			return;

		for (int i = 0; i < particles.length; i++)
			particles[i][0x0000] = 0;
		spawnTimer = 0;
	}

	public void update() {
		for (int r = 0; r < particles.length; r++) {
			if (particles[r][0x0000] == 0) {
				// At most one particle spawns per update, and only after the timer reaches zero.
				if (spawnTimer > 0)
					continue;
				// The interval jitters by ±1 frame.
				spawnTimer = (spawnInterval + MathUtil.randomRange(-1, 1));
				particles[r][0x0000] = 1;
				particles[r][0x0001] = (short) MathUtil.randomRange(
						spawnRange[0], spawnRange[2]);
				particles[r][0x0002] = (short) MathUtil.randomRange(
						spawnRange[1], spawnRange[3]);
				particles[r][0x0003] = (short) velX;
				particles[r][0x0004] = (short) velY;
				particles[r][0x0005] = (short) MathUtil.randomRange(1, 3);
			} else {
				particles[r][0x0001] += particles[r][0x0003];
				particles[r][0x0002] += particles[r][0x0004];
				particles[r][0x0005]--;
				// Every 1 to 3 ticks the velocity gets a random acceleration in the given range.
				if (particles[r][0x0005] <= 0) {
					particles[r][0x0005] = (short) MathUtil.randomRange(1, 3);
					particles[r][0x0003] += MathUtil.randomRange(minAccelX,
							maxAccelX);
					particles[r][0x0004] += MathUtil.randomRange(minAccelY,
							maxAccelY);
				}
				// Particles leaving the bounds are freed for reuse.
				if (!MathUtil.pointInRect(particles[r][0x0001],
						particles[r][0x0002], bounds[0x0000],
						bounds[0x0001], bounds[0x0002], bounds[0x0003]))
					particles[r][0x0000] = 0;
			}
		}
		if (spawnTimer > 0)
			spawnTimer--;
	}

	public void draw(Graphics g, boolean showSprites) {
		for (int r = 0; r < particles.length; r++)
			if (particles[r][0x0000] > 0) {
				short x = particles[r][0x0001];
				short y = particles[r][0x0002];
				// sprites is null when create got a negative frame or type, so draw then throws.
				sprites[r].draw(g, x, y, 0x0000, false);
			}
	}

	private Effect[] sprites;

	private int[] spawnRange;

	private int[] bounds;

	private int velX, velY;

	private int minAccelX, maxAccelX, minAccelY, maxAccelY;

	private short[][] particles;

	private int spawnInterval, spawnTimer;

}

package unnamed;

/**
 * One piece of a track: a straight (index 0 to 6) or a quarter circle around its centre,
 * turning right (7 to 18) or left (19 to 30). The y axis is ignored: the road is flat at y 0.
 */
public final class Waypoint {
    
    /** How far contains reaches past either end, so the kart can pass into the next piece. */
    private static final float MARGIN = 2.0F;
    
    public byte index;
    
    /** The unit direction of travel: along a straight, the chord of a curve. */
    public Config forward;
    
    /** The centre of a curve (null on a straight). */
    public Config centre;
    
    /** The respawn point, in the middle of the piece. */
    public Config middle;
    
    public float width;
    
    /** The piece's place in driving order, starting at 0. */
    public int order;
    
    /** The pieces before and after this one along the track. */
    public Waypoint next, previous;
    
    /** Straight: the middle of the start edge. */
    private Config start;
    
    /** Straight: the length. Curve: the radius of the middle line. */
    private float size;
    
    /** Curve: unit vectors from the centre to the start and to the end of the piece. */
    private Config startSide, endSide;
    
    /**
     * Builds the pieces of a track row of tracks.2d: laps, road width, picture, hazard flag, then
     * pairs of (piece index, length or radius). Each curve turns 90 degrees. The track starts at
     * the origin going along +z and must end where it starts. Piece 0 must be a straight; it
     * is where the race starts and the first respawn point. Reversed, the order fields count the
     * pieces in the order they are driven.
     */
    public static Waypoint[] build(short[] row, boolean reverse) {
        // Four header shorts, then two per piece; an odd last short is dropped.
        Waypoint[] track = new Waypoint[(row.length - 4) / 2];
        float x = 0.0F;
        float z = 0.0F;
        float dx = 0.0F;
        float dz = 1.0F;
        for (int i = 0; i < track.length; i++) {
            Waypoint piece = new Waypoint();
            piece.index = (byte) row[4 + 2 * i];
            piece.size = row[5 + 2 * i];
            piece.width = row[1];
            // Reversed, piece 0 keeps order 0 and the rest count down: five pieces get 0, 4, 3, 2,
            // 1.
            piece.order = reverse ? (track.length - i) % track.length : i;
            if (piece.index <= 6) {
                piece.start = new Config(x, 0.0F, z);
                piece.forward = new Config(dx, 0.0F, dz);
                piece.middle = new Config(x + dx * piece.size / 2, 0.0F, z + dz * piece.size / 2);
                x += dx * piece.size;
                z += dz * piece.size;
            } else {
                // The unit vector towards the centre: the right of the travel direction (-dz, dx)
                // for a right turn, its left for a left turn. It is also the direction at the end.
                float sign = piece.index <= 18 ? 1.0F : -1.0F;
                float cx = -dz * sign;
                float cz = dx * sign;
                piece.centre = new Config(x + cx * piece.size, 0.0F, z + cz * piece.size);
                piece.startSide = new Config(-cx, 0.0F, -cz);
                piece.endSide = new Config(dx, 0.0F, dz);
                // The chord from start to end is (d + c) times the radius, normalized here.
                piece.forward = new Config(dx + cx, 0.0F, dz + cz);
                piece.forward.normalize();
                // The middle sits at 45 degrees, along the sum of the two side vectors scaled to
                // the radius.
                piece.middle = VecMath.add(piece.centre, VecMath.setLength(VecMath.add(piece.startSide, piece.endSide), piece.size));
                // From the origin along +z, a right turn of radius 10 ends at (-10, 0, 10),
                // heading along -x.
                x += (dx + cx) * piece.size;
                z += (dz + cz) * piece.size;
                dx = cx;
                dz = cz;
            }
            track[i] = piece;
        }
        for (int i = 0; i < track.length; i++) {
            // The list wraps: the previous of piece 0 is the last piece.
            track[i].next = track[(i + 1) % track.length];
            track[i].previous = track[(i + track.length - 1) % track.length];
        }
        return track;
    }
    
    /** True if p is on this piece, or at most MARGIN past one of its ends. */
    public boolean contains(Config p) {
        float half = width / 2;
        if (index <= 6) {
            float qx = p.x - start.x;
            float qz = p.z - start.z;
            float along = qx * forward.x + qz * forward.z;
            // forward is a unit vector, so along and side are distances in world units.
            float side = qz * forward.x - qx * forward.z;
            return along >= -MARGIN && along <= size + MARGIN && side >= -half && side <= half;
        }
        float qx = p.x - centre.x;
        float qz = p.z - centre.z;
        float radius = (float) Math.sqrt(qx * qx + qz * qz);
        // On a curve the road spans the radius size plus or minus half the width. The two
        // projections keep p within MARGIN of the quarter between startSide and endSide.
        return radius >= size - half && radius <= size + half && qx * startSide.x + qz * startSide.z >= -MARGIN
                && qx * endSide.x + qz * endSide.z >= -MARGIN;
    }
    
    /** True if p is past the end of this piece, or past its start when driven in reverse. */
    public boolean leaves(Config p, boolean reverse) {
        if (index <= 6) {
            float along = (p.x - start.x) * forward.x + (p.z - start.z) * forward.z;
            // On a straight only the distance along the piece matters, not the side.
            return reverse ? along < 0.0F : along > size;
        }
        Config side = reverse ? endSide : startSide;
        // Forward, a negative projection on startSide puts p past the line from the centre through
        // the end; reversed, endSide tests the start the same way.
        return (p.x - centre.x) * side.x + (p.z - centre.z) * side.z < 0.0F;
    }
}

package app.pdf;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Path that also records its move/line segments and accumulated offset so they can be replayed.
 */
public class PathRecorder extends Path {
    
    public static class Segment {
        enum Kind {
            MOVE_TO, LINE_TO
        }
        
        public Kind type;
        public float x;
        public float y;
        
        public Segment(Kind aType, float aX, float aY) {
            type = aType;
            x =  aX;
            y = aY;
        }
    }
    
    /**
     * Segments stay in call order. Only moveTo and lineTo are recorded, so curves added through
     * other Path methods are never replayed.
     */
    List<Segment> segments = new ArrayList<Segment>();
    
    public float offsetX;
    
    public float offsetY;
    
    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        segments.add(new Segment(Segment.Kind.LINE_TO, x - offsetX, y - offsetY));
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        segments.add(new Segment(Segment.Kind.MOVE_TO, x - offsetX, y - offsetY));
    }

    /**
     * Shifts are summed here, not applied to recorded points. For example, offset(3, 0) twice
     * gives offsetX 6, which replay adds to every point; points added later are recorded less the
     * sum so far, as the offset does not move them.
     */
    @Override
    public void offset(float dx, float dy) {
        super.offset(dx, dy);
        offsetX += dx;
        offsetY += dy;
    }
    
    
}

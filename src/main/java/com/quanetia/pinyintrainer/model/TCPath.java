/*
 * Holds a stroke as a flat float array of x,y pairs, and decodes Base64 stroke data into these
 * paths or into android.graphics.Path objects. intsFromBase64 first turns the encoded data into an
 * array of ints. pathsOfClassFromBase64 then walks that array as x,y pairs split into strokes by a
 * marker value, building one path per stroke. In a TCPath every point after the first is stored
 * twice, so the array reads as consecutive 4-float line segments, which interpolate subdivides.
 * Parceling writes the count and then the array, and the Parcel constructor reads them in that
 * order.
 */
package com.quanetia.pinyintrainer.model;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import net.iharder.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TCPath implements Parcelable {
    
    public static final float NOT_FOUND = Short.MAX_VALUE;
    
    /**
     * Subtracted from character codes read as decimal digits to get their digit values.
     */
    private static final int kASCIIZero = 0x30;
    /**
     * The largest value readShort can yield. It is reserved to separate strokes and is never read
     * as a coordinate.
     */
    private static final int kEndStrokeMarker = Short.MAX_VALUE;
    
    /**
     * Size tokens: in the value section each value is preceded by one of these, 16 for a single
     * unsigned byte and 17 for a big-endian signed short.
     */
    private static final int kToken1ByteValue = 16;
    private static final int kToken2ByteValue = 17;
    
    private static final int kTokenDollar = 36;
    
    private static final int kTokenR = 82;
    private static final int kTokenS = 83;
    private static final int kTokenT = 84;
    
    /**
     * Always sized exactly to its content, so lines.length equals linesLength; every method that
     * rebuilds it keeps this true.
     */
    private float[] lines;
    private int linesLength;
    
    /**
     * Reads what writeToParcel writes: the count, then a float array that must have that same
     * length.
     */
    public TCPath(Parcel in) {
        lines = new float[linesLength = in.readInt()];
        in.readFloatArray(lines);
    }
    
    public static final Parcelable.Creator<TCPath> CREATOR = new Parcelable.Creator<TCPath>() {
        @Override
        public TCPath createFromParcel(Parcel in) {
            return new TCPath(in);
        }
        
        @Override
        public TCPath[] newArray(int size) {
            return new TCPath[size];
        }
    };
    
    public TCPath() {
        lines = new float[] {};
        linesLength = 0;
    }
    
    /**
     * addLinePoints copies the values into a new array, so this path does not share storage with
     * anotherPath.
     */
    public TCPath( TCPath anotherPath ) {
        this();
        addLinePoints( anotherPath.getLines() );
    }
    
    public TCPath ( float[] linePoints ) {
        this();
        addLinePoints( linePoints );
    }
    
    /**
     * Allocates a new array of the combined length on each call and appends linePoints after the
     * existing values; it returns this so calls can be chained.
     */
    public TCPath addLinePoints( float[] linePoints ) {
        
        int newLen = linePoints.length;
        float[] newLines = new float[linesLength + newLen];

        System.arraycopy( lines, 0, newLines, 0, linesLength );
        System.arraycopy(linePoints, 0, newLines, linesLength, newLen);
        
        lines = newLines;
        linesLength += newLen;
        
        return this;

    }
    
    public TCPath addLinePoint( float x, float y ) {
        addLinePoints( new float[] { x, y } );
        return this;
    }
    
    public float getMinX() {
        return getMinMaxXY( false, true );
    }
    
    public float getMaxX() {
        return getMinMaxXY( true, true );
    }
    
    public float getMinY() {
        return getMinMaxXY( false, false );
    }
    
    public float getMaxY() {
        return getMinMaxXY( true, false );
    }
    
    /**
     * This and the two methods around it return null when not even one full x,y pair is stored.
     */
    public PointF getFirstPoint() {
        if ( linesLength < 2 )
            return null;
        else
            return new PointF( lines[0], lines[1] );
    }
    
    public PointF getMidPoint() {
        if ( linesLength < 2 )
            return null;
        else {
            // Halving the length and rounding down to even lands on an x index; with 10 floats, 10
            // / 2 = 5 becomes 4, giving the point at indexes 4 and 5.
            int idx = linesLength / 2;
            idx = idx - idx % 2;
            return new PointF( lines[idx], lines[idx + 1] );
        }
    }
    
    public PointF getLastPoint() {
        if ( linesLength < 2 )
            return null;
        else
            return new PointF( lines[linesLength-2], lines[linesLength-1] );
    }
    
    /**
     * Scans even indexes for x and odd ones for y. With fewer than two values, the starting value
     * comes back unchanged: -Short.MAX_VALUE for a maximum and Short.MAX_VALUE for a minimum.
     */
    private float getMinMaxXY( boolean max, boolean x ) {
        
        if ( max ) { // max
            float mx = -Short.MAX_VALUE;
            if ( lines.length > 1 )
                for ( int i = x ? 0 : 1; i < lines.length; i += 2 )
                    if ( lines[i] > mx ) mx = lines[i];
            return mx;
        } else { // min
            float mn = Short.MAX_VALUE;
            if ( lines.length > 1 )
                for ( int i = x ? 0 : 1; i < lines.length; i += 2 )
                    if (lines[i] < mn) mn = lines[i];
            return mn;
        }
        
    }
    
    /**
     * Returns the backing array itself, so writing into it changes this path.
     */
    public float[] getLines() {
        return lines;
    }
    
    public int size() {
        return linesLength;
    }
    
    /**
     * Rebuilds the path in place. It reads the array as 4-float segments x1,y1,x2,y2 and splits
     * any segment longer than maxLineSegmentLength into equal pieces. Trailing values that do not
     * fill a whole segment are dropped.
     */
    public TCPath interpolate ( float maxLineSegmentLength ) {
        
        ArrayList<Float> newLines = new ArrayList<Float>();
        
        for ( int i = 0; i <= linesLength - 4; i += 4 ) {
            
            float x1 = lines[i];
            float y1 = lines[i+1];
            
            float x2 = lines[i+2];
            float y2 = lines[i+3];
            
            newLines.add( x1 );
            newLines.add( y1 );
            
            float d = (float) Math.sqrt( Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2) );
            
            if ( d > maxLineSegmentLength ) {
                
                // stp is how many maxLineSegmentLength pieces fit in the segment, and the loop
                // adds one inner point per whole step left. A segment from (0,0) to (10,0) with a
                // limit of 4 gives stp 2.5 and dx 4, so (4,0) and (8,0) are added, and the pieces
                // are 4, 4 and 2 long.
                float stp = d / maxLineSegmentLength;
                float dx = (x2 - x1) / stp;
                float dy = (y2 - y1) / stp;
                
                for ( int j = 0; j < stp - 1; j++ ) {
                    x1 += dx;
                    y1 += dy;
                    // Each inner point is added twice, ending one segment and starting the next,
                    // so the output keeps the 4-float segment layout.
                    newLines.add( x1 );
                    newLines.add( y1 );
                    newLines.add( x1 );
                    newLines.add( y1 );
                }
                
            }
            
            newLines.add( x2 );
            newLines.add( y2 );
            
        }
        
        // linesLength and lines are replaced together, keeping them equal.
        lines = new float[ linesLength = newLines.size() ];
        for ( int i = 0; i < linesLength; i++ ) {
            lines[i] = newLines.get( i );
        }
        
        return this;
        
    }
    
    /**
     * Returns one TCPath per stroke. The null branch needs a class other than TCPath or Path,
     * which these decode methods never pass.
     */
    public static ArrayList<TCPath> decodeTCPathsFromBase64( String base64PathData ) throws UnsupportedEncodingException {
        try {
            return pathsOfClassFromBase64( TCPath.class, base64PathData );
        } catch (UnsupportedPathClassException e) {
            return null;
        }
    }
    
    public static ArrayList<Path> decodeGraphicsPathsFromBase64( String base64PathData ) throws UnsupportedEncodingException {
        try {
            return pathsOfClassFromBase64( Path.class, base64PathData );
        } catch (UnsupportedPathClassException e) {
            return null;
        }
    }
    
    /**
     * Decodes the strokes as Path objects, each already closed, and appends them all into one
     * Path.
     */
    public static Path decodeCombinedGraphicsPathFromBase64( String base64PathData ) throws UnsupportedEncodingException {
        try {
            ArrayList<Path> paths = pathsOfClassFromBase64( Path.class, base64PathData );
            Path combinedPath = new Path();
            for ( Path path : paths )
                combinedPath.addPath( path );
            return combinedPath;
        } catch (UnsupportedPathClassException e) {
            return null;
        }
    }

    /**
     * The casts to T are unchecked because T is not tied to classType, so callers must ask for the
     * element type that matches the class they pass.
     */
    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> pathsOfClassFromBase64( Class<?> classType, String base64PathData ) throws UnsupportedPathClassException, UnsupportedEncodingException {
        
        int pathKind;           // 0 = Path, 1 = TCPath
        
        if ( classType == TCPath.class )
            pathKind = 1;
        else if ( classType == Path.class )
            pathKind = 0;
        else
            throw new UnsupportedPathClassException( "<< UNSUPPORTED CLASS TYPE FOR pathsOfClassFromBase64: " + classType + " >>" );
        
        int[] coords = intsFromBase64( base64PathData );
        
        int phase = 0;          // 0 = start of a stroke, 1 = expecting x, 2 = expecting y
        
        Object path = null;
        int pathPts = 0;
        
        ArrayList<T> paths = new ArrayList<T>();
        
        int lastX = 0;
        
        // Inside a stroke, values alternate x then y, and kEndStrokeMarker ends the stroke
        // wherever it appears.
        for ( int coord : coords ) {
            
            if ( coord == kEndStrokeMarker ) {
                
                // pathPts is reset at each marker, so a second marker in a row, or a marker at the
                // very end, does not store the same path again; a Path is closed before it is
                // stored.
                if ( path != null && pathPts > 0 ) {
                    if ( pathKind == 0 ) ((Path) path).close();
                    paths.add( (T) path );
                }
                
                phase = 0;
                pathPts = 0;
                
                continue;
                
            }
            
            switch ( phase ) {
                case 0:
                    // Case 0 drops the previous stroke's path and falls through to keep this value
                    // as x, so the following y starts a new path.
                    path = null;
                case 1: {
                    
                    lastX = coord;
                    phase = 2;
                    
                    break;
                    
                }
                case 2: {
                    
                    // The first y of a stroke creates the path at that point; later ones extend
                    // it.
                    if ( path == null ) {
                        
                        switch ( pathKind ) {
                            
                            case 0: {
                                path = new Path();
                                ((Path) path).moveTo( lastX, coord );
                                break;
                            }
                            case 1: {
                                path = new TCPath();
                                ((TCPath) path).addLinePoint( lastX, coord );
                                break;
                            }
                            
                        }
                        
                    } else {
                        
                        switch ( pathKind ) {
                            case 0: {
                                ((Path) path).lineTo( lastX, coord );
                                break;
                            }
                            // For a TCPath each later point is added twice, so points A, B, C are
                            // stored as A B B C C, whose 4-float groups are the segments A–B and
                            // B–C followed by a lone C.
                            case 1: {
                                ((TCPath) path).addLinePoint( lastX, coord );
                                ((TCPath) path).addLinePoint( lastX, coord );
                                break;
                            }
                        }
                        
                    }
                    
                    // Back to expecting an x, and the completed point is counted.
                    phase = 1;
                    ++pathPts;
                    
                    break;
                    
                }
                
            }
            
        }
        
        // Stores the last stroke when the data ended without a closing marker; a stroke that got
        // an x but no y has no path and is left out.
        if ( path != null && pathPts > 0 ) {
            if ( pathKind == 0 ) ((Path) path).close();
            paths.add( (T) path );
        }
        
        return paths;
        
    }
    
    /**
     * Decodes Base64 and scans the bytes. Each '$' directly after R, S or T records a position
     * given as ASCII digits. The first size token after at least one position starts the value
     * section. There the i-th value read is stored at the i-th recorded position, so every
     * position must be below the number of positions, and there can be at most length/5 positions.
     * If the data ends or an IOException occurs, whatever was built is returned, which is empty
     * before the value section.
     */
    private static int[] intsFromBase64( String base64PathData ) throws UnsupportedEncodingException {
        
        int valuePos = 0;
        int lastToken = 0;
        int[] tokenPositions = new int[ base64PathData.length() / 5 ];
        
        int[] finalValues = new int[0];
        
        DataInputStream cin = new DataInputStream( new Base64.InputStream( new ByteArrayInputStream( base64PathData.getBytes( "UTF-8" ) ) ) );
        
        try {
            
            cin.skipBytes( 48 ); // skip the leading 48 bytes
            
            while ( true ) {
                
                int token = cin.read();
                
                if ( token == -1 )
                    break;
                
                if ( valuePos > 0 && ( token == kToken1ByteValue || token == kToken2ByteValue ) ) {
                    
                    // value section: each value is preceded by its size token
                    finalValues = new int[ valuePos ];
                    
                    // The size token before each value picks its width, so widths can mix. For
                    // example, positions 1 and 0 followed by 16 v 17 w store v from one byte in
                    // finalValues[1] and w from a short in finalValues[0].
                    for ( int ti = 0; ti < valuePos; ti++ ) {
                        
                        int i = tokenPositions[ ti ];
                        
                        if ( token == kToken1ByteValue ) {
                            // At the end of the data, read returns -1, which is stored as a value.
                            // readShort instead throws an EOFException there, which ends decoding
                            // with the array filled so far; unfilled slots stay 0.
                            finalValues[ i ] = cin.read();
                        } else {
                            finalValues[ i ] = cin.readShort();
                        }
                        
                        token = cin.read();
                        
                    }
                    
                    break;
                    
                }
                
                // a position follows only a '$' preceded by R, S or T
                if ( token != kTokenDollar || ( lastToken != kTokenR && lastToken != kTokenS && lastToken != kTokenT ) ) {
                    // Every other byte only updates lastToken, so R, S or T counts only when it is
                    // the byte directly before '$'.
                    lastToken = token;
                    continue;
                }
                
                // R, S and T carry a position of 1, 2 and 3 decimal digits
                int tokenArgument;
                
                // lastToken is left unchanged after a position is read, so a further '$' right
                // after the digits reads another position of the same width.
                switch ( lastToken ) {
                    case kTokenR: {
                        tokenArgument = cin.read();
                        break;
                    }
                    case kTokenS: {
                        // The last digit keeps its character code here and loses it at the store
                        // below. S followed by '1' '2' gives (49 - 48) * 10 + 50 = 60, stored as
                        // 60 - 48 = 12.
                        tokenArgument = ( cin.read() - kASCIIZero ) * 10 + cin.read();
                        break;
                    }
                    case kTokenT: {
                        tokenArgument = ( cin.read() - kASCIIZero ) * 100 + ( cin.read() - kASCIIZero ) * 10 + cin.read();
                        break;
                    }
                    default:
                        // Not reached, since the check above lets only R, S or T through.
                        return null;
                }
                
                tokenPositions[ valuePos++ ] = tokenArgument - kASCIIZero;
                
            }
            
        } catch ( IOException e ) {}
        
        return finalValues;
    }
    
    private static class UnsupportedPathClassException extends Exception {
        private static final long serialVersionUID = 1L;
        public UnsupportedPathClassException( String string ) { super( string ); }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written before the array, which writeFloatArray prefixes with its own
        // length; the Parcel constructor reads both in this order.
        dest.writeInt( linesLength );
        dest.writeFloatArray( lines );
    }

}

package com.pelvera.ui.gifsupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvera.android.utils.PicturesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Drawable that shows the frames held by its GifDecoder. It steps through them on its own thread
 * and asks the UI thread to redraw after each frame.
 */
public class GifDrawable extends Drawable implements Runnable
{
	private GifDecoder gifDecoder;

	
	private int nWidth;
	private int nHeight;
	
	private Thread animationThread;
	
	private Bitmap currentFrame;
	
	private Handler handler;
	private Runnable runnableInvalidate;
	
	/** 
	 * Create an instance with a path
	 * @param path Image path
	 * @throws IOException
	 */
	public GifDrawable( String path )
		throws IOException
	{
		File file = null;
		FileInputStream stream = null;

		// The stream is opened before the try, so a missing file throws with nothing to close. The
		// stream is closed as soon as decoding returns, so the frames must already be in the
		// decoder by then.
		file = new File( path );
		stream = new FileInputStream( file );
		
		try
		{
			 readInputStream( stream, path );
			
		} finally
		{
			closeSafely( stream );
		}
	}
	
	/** 
	 * Create an instance with a file
	 * @param file Image file
	 * @throws IOException
	 */
	public GifDrawable( File file )
		throws IOException
	{
		this( file.getAbsolutePath() );
	}

	/**
	 * Create an instance with a stream
	 * @param stm InputStream
	 * @throws IOException
	 */
	public GifDrawable( InputStream stm )
		throws IOException
	{
		readInputStream( stm );
	}
	
	// Reads an image from stream
	private void readInputStream( InputStream stm )
		throws IOException
	{
		readInputStream( stm, null );
	}

	private void readInputStream( InputStream stm, String filePath )
		throws IOException
	{
		gifDecoder = new GifDecoder();
		
		// A result of 1 is reported as an invalid GIF and 2 as an I/O failure; any other result is
		// accepted. The path goes into the message only when one is known.
		int res = gifDecoder.read( stm );
		
		if ( res == GifDecoder.STATUS_FORMAT_ERROR )
		{
			if ( TextUtils.isEmpty( filePath ) == true )
				throw new GifDecoder.InvalidGifFile();
			
			throw new GifDecoder.InvalidGifFile( filePath );
		}
		else if ( res == GifDecoder.STATUS_OPEN_ERROR )
		{
			if ( TextUtils.isEmpty( filePath ) == true )
				throw new IOException( "Error opening gif file");
			
			throw new IOException( "Error opening gif file " + filePath );
		}
	}

	/**
	 * Sets the image size.
	 * @param nWidth Width
	 * @param nHeight Height
	 */
	public void setSize( int nWidth, int nHeight )
	{
		this.nWidth = nWidth;
		this.nHeight = nHeight;
		
		int nCount = gifDecoder.getFrameCount();

		// Every frame is scaled in place. When a dimension is 0, the first frame that gets scaled
		// fixes both dimensions from its proportions, and later frames reuse that size.
		for ( int i=0; i<nCount; i++ ) 
		{
			scaleBitmap(i, gifDecoder.getFrame(i));
		}
	}

	@Override
	public void draw( Canvas canvas )
	{
		// currentFrame is written by the animation thread. Nothing is drawn before the first frame
		// or once that frame is recycled. The frame is drawn unscaled at the origin, so setSize
		// decides the on-screen size.
		if ( currentFrame == null )
			return;
		
		if ( currentFrame.isRecycled() == true )
			return;
		
		canvas.drawBitmap( currentFrame, 0, 0, null );
	}
	
	@Override
	public int getIntrinsicWidth( )
	{
		return nWidth;
	}

	@Override
	public int getIntrinsicHeight( )
	{
		return nHeight;
	}
	
	private void scaleBitmap( int i, Bitmap src ) 
	{
		Bitmap dest;
		
		if ( i < 0 )
			return;
		
		if ( src == null )
			return;
		
		if ( src.isRecycled() )
			return;
		
		if ( ( src.getWidth() == nWidth ) && ( src.getHeight() == nHeight ) )
			return;
		
		if ( ( nWidth == 0 ) || ( nHeight == 0 ) ) 
		{
			PicturesUtils.Size sizeProp = PicturesUtils.getProportionalSize( src, nWidth, nHeight );
			
			nWidth = sizeProp.getWidth();
			nHeight = sizeProp.getHeight();
		}
		
		dest = Bitmap.createScaledBitmap(src, nWidth, nHeight, false);
		
		// sameAs needs API 12, so below it the source frame is never recycled here. From API 12 it
		// is recycled only when its pixels differ from the scaled copy.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
		{
			if ( src.sameAs( dest ) == false )
				src.recycle();
		}
		
		// The decoder keeps the scaled frame in place of the original one.
		gifDecoder.setFrame(i, dest);
	}
	
	private void startPlaying( ) 
	{
		// The previous thread is interrupted first, so it ends at its next sleep or loop check
		// instead of advancing frames alongside the new one.
		stopPlaying();
		animationThread = new Thread( this );
		animationThread.start();		
	}
	
	private void stopPlaying( ) 
	{
		if ( this.animationThread == null )
			return;
		
		if ( this.animationThread.isInterrupted() == true )
			return;
		
		this.animationThread.interrupt();
	}

	private void closeSafely( FileInputStream fis )
	{
		if ( fis == null )
			return;
		
		try 
		{
			fis.close();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean setVisible( boolean visible, boolean restart )
	{
		if ( restart == true )
			startPlaying( );
		
		// Becoming visible starts a thread unless a live one exists that is not interrupted;
		// becoming hidden interrupts a running one.
		if ( visible == true )
		{
			if 
			( 
				( this.animationThread != null ) &&
				( this.animationThread.isAlive() == true ) &&
				( this.animationThread.isInterrupted() == false )
			)
				return false;
			
			startPlaying( );
			return true;
		}
		
		if 
		( 
			( this.animationThread != null ) &&
			( this.animationThread.isInterrupted() == false )
		)
		{
			stopPlaying( );
			return true;
		}
		
		return false;
	}
	
	@Override
	public void run( ) 
	{
		// loop
		try
		{
			int nFrames = gifDecoder.getFrameCount();
			int nLoops = gifDecoder.getLoopCount();

			// With a loop count of N the frames play N + 1 times. For a count of 2, passes run
			// with loopCounter at 0, 1 and 2.
			int loopCounter = 0;
			
			do {
				int delay;
				for ( int i = 0; i < nFrames; i++ ) 
				{
					currentFrame = gifDecoder.getFrame(i);
					delay = gifDecoder.getDelay(i);

					if ( ( currentFrame != null ) && ( currentFrame.isRecycled() == false ) )
					{
						// The handler is bound to the main looper, so invalidateSelf runs on the
						// UI thread even though it is posted from here.
						if ( handler == null )
							handler = new Handler( Looper.getMainLooper() );

						if ( runnableInvalidate == null )
							runnableInvalidate = new InvalidateDrawableRunnable( this );
						
						handler.post( runnableInvalidate );
					}
					// The delay is slept even when the frame was skipped. An interrupt during the
					// sleep ends the thread through the empty catch.
					Thread.sleep( delay );
				}
				
				// A loop count of 0 repeats until the thread is interrupted
				if ( nLoops != 0 )
					loopCounter++;
			} 
			while ( loopCounter <= nLoops && Thread.interrupted() == false );
		}
		catch ( InterruptedException e ) {}
	}

	/**
	 * Holds the drawable weakly, so posts still queued on the main thread do not keep it from
	 * being collected.
	 */
	private static class InvalidateDrawableRunnable implements Runnable
	{
		private final WeakReference<Drawable> weakReferenceDrawable;

		private InvalidateDrawableRunnable( Drawable drawable )
		{
			weakReferenceDrawable = new WeakReference<Drawable>( drawable );
		}

		@Override
		public void run ( )
		{
			Drawable drawable = weakReferenceDrawable.get( );

			if ( drawable == null )
				return;

			drawable.invalidateSelf( );
		}
	}

	@Override
	public void setAlpha( int alpha )
	{
	}

	@Override
	public void setColorFilter( ColorFilter cf )
	{
	}

	@Override
	public int getOpacity( )
	{	// Must be PixelFormat.UNKNOWN, TRANSLUCENT, TRANSPARENT, or OPAQUE
		return PixelFormat.OPAQUE;
	}
}

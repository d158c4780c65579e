/*
 * Bounces position between two bounds. Once the frame countdown is spent, position moves one unit
 * per step, and at each bound it reverses and waits 60 steps.
 */
package app.battle;

public class Bouncer
{
	public String name;
	public String caption;
	private int direction;
	public int position;
	public int frames;
	public int origin;
	public boolean running;
	private int lowerBound;
	private int upperBound;
	
	public Bouncer(String imagePath, String caption)
	{
		this.name=imagePath;
		this.caption=caption;
	}
	
	public void step()
	{
		if(!this.running) return;
		--frames;
		if(frames>0) return;
		position+=direction;
		if(direction==-1&&position<=lowerBound)
		{
			position=lowerBound;
			direction=1;
			frames=60;
			return;
		}
		if(direction==1&&position>=upperBound)
		{
			position=upperBound;
			direction=-1;
			frames=60;
			return;
		}
	}

	/**
	 * Runs only when origin is at least range; the lower bound is x minus (origin - range), e.g. x
	 * 100, origin 300 and range 200 give 0.
	 */
	public void start(int x, int origin, int range)
	{
		this.running = origin >= range;
		this.position = x;
		this.origin = origin;
		this.direction = -1;
		this.lowerBound = range - origin + x;
		this.upperBound = x;
		this.frames = 60;
	}
}

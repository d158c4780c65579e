/*
 * Runs a match-3 board of 7 rows by 8 columns whose 56 pooled cells carry a colour, a bomb timer,
 * a fall flag and a swap target. onTouch selects a cell, and a drag calls trySwap; update then
 * steps the state machine each frame. finishSwap settles a swap and calls resolveMatches, which
 * marks and scores runs, sends marked cells back above the board and empties the grid. fallCells
 * drops cells back into the grid and calls resolveMatches again once all have landed, so cascades
 * repeat until no run is left. Moves, specials and bombs are appended to events as integer records
 * for the caller.
 */
package app.battle;

import app.engine.SoundController;
import app.input.TouchEvent;
import app.util.RandomUtil;
import game.collision.CollisionUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Match-3 game board that handles input, physics, board state and effects.
 */
public class Board
{
	/**
	 * Pixel size of one cell; dividing pixel coordinates by it gives grid indexes, e.g. posX 150
	 * is column 3.
	 */
	private static final int CELL_SIZE=50;
	private static final int SWAP_SPEED=3;
	private static final float SPEED=5.0f;
	/**
	 * Screen offset of the board's top-left corner; cell positions are stored without it, and it
	 * is added only for touch hits, particles and popups.
	 */
	private static final int FIELD_X=39;
	private static final int FIELD_Y=428;
	/**
	 * Pixels a held touch must move from where it began before it counts as a swap.
	 */
	private static final int DRAG_THRESHOLD=16;
	/**
	 * Tags that open each record in events: a move is followed by four grid coordinates, a special
	 * by its ability number and a bomb by the cleared colour.
	 */
	private static final int EVENT_MOVE=0;
	private static final int EVENT_SPECIAL=1;
	private static final int EVENT_BOMB=2;
	private static final String SOUND_BOMBTICK="sound/slime9.mp3";
	private static final String SOUND_POP="sound/pop.ogg";
	private int scoreGreen;
	private int scoreBlue;
	private boolean movePending;
	private int scorePurple;
	private int scoreRed;
	/**
	 * Reused for every move; takeMoveResult hands out this same instance.
	 */
	private final RectBounds moveResult;
	private final List<Integer> events;
	private int clearedCount;
	private int comboCount;
	private int bestCombo;
	private int movesMade; // Total swaps this round
	private int initialMoves;
	/**
	 * Raised by addMove and reset by retry; when movesMade equals it, resolveMatches ends the
	 * round with state 4.
	 */
	private int movesLeft; // Total swaps allowed per round
	private String movesText;
	private final Popup[] popups;
	private Random random;
	private boolean bombArmed;
	private int pendingTarget; //colour to clear
	/**
	 * Indexed [row][column]; entries refer to cells in cellPool and are all set to null while
	 * cells fall, so only fallCells refills them.
	 */
	private final FrameBounds[][]grid;
	/**
	 * Owns all 56 cells. On a cell, frameX is the colour, frameY a bomb countdown when above zero,
	 * frameWidth 0 settled, 1 falling or 2 marked for clearing, and frameHeight and frameIndex the
	 * pixel target of a swap.
	 */
	private final FrameBounds[] cellPool;
	/**
	 * The six cells changed by the last spawnSpecial call.
	 */
	private final FrameBounds[] spawned;
	/**
	 * Fixed pool; spawnParticles reuses dead entries instead of allocating.
	 */
	private final Particle[] particles;
	private boolean needsRefill;
	private boolean starting;
	private final SoundController sounds;
	private int state; // 0 idle, 1 resolving, 2 swap animation, 3 swap back,
	// 4 out of moves, 5 retry, 6 no possible match
	private FrameBounds selected;
	private FrameBounds firstCell;
	private FrameBounds secondCell;
	private int dragStartX;
	private int dragStartY;
	/**
	 * Scales purple points only; set in start.
	 */
	private int multiplier;
	

	/**
	 * Allocates every pool once; random stays null until start, so start must run before anything
	 * that draws random numbers, including loadSave.
	 */
	public Board(final SoundController sounds)
	{
		this.sounds = sounds;
		this.grid=new FrameBounds[7][];
		for(int i=0;i<7;++i)
		{
			grid[i]=new FrameBounds[8];
		}
		this.cellPool=new FrameBounds[56];
		for(int i=0;i<this.cellPool.length;++i)
		{
			this.cellPool[i]=new FrameBounds();
		}
		this.spawned=new FrameBounds[6];
		this.particles=new Particle[300];
		for(int i=0;i<this.particles.length;++i)
		{
			this.particles[i] = new Particle();
		}
		popups = new Popup[10]; // pre-allocate instances
		for (int i = 0; i < popups.length; i++) popups[i] = new Popup();
		this.moveResult=new RectBounds();
		this.events=new ArrayList<>();
	}
	
	/**
	 * Puts a cell one row above the board, flags it as falling, clears its bomb timer and gives it
	 * a colour from 0 to 3; colours 4 and 5 come only from spawnSpecial.
	 */
	private void respawnCell(FrameBounds cell)
	{
		cell.posY=-50.0f;
		cell.frameWidth =1;
		cell.frameY=0;
		cell.frameX=random.nextInt(4);
	}
	
	/**
	 * Tries, in place on the grid, every swap of each cell with each neighbour. It tests each swap
	 * with hasMatch and swaps back before returning, so the grid is left unchanged. Needs every
	 * grid slot filled.
	 */
	private boolean hasPossibleMatch()
	{
		for(int y=0;y<7;++y)
		{
			for(int x=0;x<8;x++)
			{
				if(y-1>=0)
				{
					FrameBounds temp=grid[y][x];
					grid[y][x]=grid[y-1][x];
					grid[y-1][x]=temp;
					boolean hasMatch=hasMatch();
					temp=grid[y][x];
					grid[y][x]=grid[y-1][x];
					grid[y-1][x]=temp;
					if(hasMatch) return true;
				}
				if(y+1<7)
				{
					FrameBounds temp=grid[y][x];
					grid[y][x]=grid[y+1][x];
					grid[y+1][x]=temp;
					boolean hasMatch=hasMatch();
					temp=grid[y][x];
					grid[y][x]=grid[y+1][x];
					grid[y+1][x]=temp;
					if(hasMatch) return true;
				}
				if(x-1>=0)
				{
					FrameBounds temp=grid[y][x];
					grid[y][x]=grid[y][x-1];
					grid[y][x-1]=temp;
					boolean hasMatch=hasMatch();
					temp=grid[y][x];
					grid[y][x]=grid[y][x-1];
					grid[y][x-1]=temp;
					if(hasMatch) return true;
				}
				if(x+1<8)
				{
					FrameBounds temp=grid[y][x];
					grid[y][x]=grid[y][x+1];
					grid[y][x+1]=temp;
					boolean hasMatch=hasMatch();
					temp=grid[y][x];
					grid[y][x]=grid[y][x+1];
					grid[y][x+1]=temp;
					if(hasMatch) return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Tells whether the run being counted ends at this cell. That happens at the last column or
	 * row, when the next cell differs in colour, or when this or the next cell has a bomb timer,
	 * so bombed cells never join a run.
	 */
	private boolean isRunBreak(final int x, final int y, final boolean horizontal)
	{
		// a cell with a bomb timer ends the run
		if(grid[y][x].frameY>0)
		{
			return true;
		}
		if(horizontal)
		{
			if(x+1==8)
			{
				return true;
			}
			return grid[y][x+1].frameX!=grid[y][x].frameX||grid[y][x+1].frameY>0;
		}
		if(y+1==7)
		{
			return true;
		}
		return grid[y+1][x].frameX!=grid[y][x].frameX||grid[y+1][x].frameY>0;
	}
	
	/**
	 * Moves both swapped cells SWAP_SPEED pixels per frame toward their targets, horizontally
	 * first and then vertically. Once within one step it snaps them to their targets, writes them
	 * back into the grid and returns to idle. Used to swap back after a move that made no run.
	 */
	private void animateSwap()
	{
		if (Math.abs(firstCell.posX -firstCell.frameHeight) > Math.abs(SWAP_SPEED)) { // both still swapping horizontally
			firstCell.posX += firstCell.posX < firstCell.frameHeight ? SWAP_SPEED : -SWAP_SPEED;
			secondCell.posX += secondCell.posX < secondCell.frameHeight ? SWAP_SPEED : -SWAP_SPEED;
		}else if (Math.abs(firstCell.posY - firstCell.frameIndex) > Math.abs(SWAP_SPEED)) { // now swapping vertically
			firstCell.posY += firstCell.posY < firstCell.frameIndex? SWAP_SPEED : -SWAP_SPEED;
			secondCell.posY += secondCell.posY < secondCell.frameIndex ? SWAP_SPEED : -SWAP_SPEED;
		}else{ // swap complete, update grid indices
			firstCell.posX = firstCell.frameHeight;
			firstCell.posY = firstCell.frameIndex;
			secondCell.posX = secondCell.frameHeight;
			secondCell.posY = secondCell.frameIndex;
			grid[firstCell.frameIndex / CELL_SIZE][firstCell.frameHeight / CELL_SIZE] = firstCell;
			grid[secondCell.frameIndex / CELL_SIZE][secondCell.frameHeight / CELL_SIZE] = secondCell;
			state = 0;
		}
	}

	/**
	 * Same motion as animateSwap, but when the cells arrive it calls resolveMatches to decide
	 * whether the move stands.
	 */
	private void finishSwap()
	{
		if (Math.abs(firstCell.posX - firstCell.frameHeight) > Math.abs(SWAP_SPEED)) { // both still swapping horizontally
			firstCell.posX += firstCell.posX < firstCell.frameHeight ? SWAP_SPEED : -SWAP_SPEED;
			secondCell.posX += secondCell.posX < secondCell.frameHeight ? SWAP_SPEED : -SWAP_SPEED;
		}else if (Math.abs(firstCell.posY - firstCell.frameIndex) > Math.abs(SWAP_SPEED)) { // now swapping vertically
			firstCell.posY += firstCell.posY < firstCell.frameIndex? SWAP_SPEED : -SWAP_SPEED;
			secondCell.posY += secondCell.posY < secondCell.frameIndex ? SWAP_SPEED : -SWAP_SPEED;
		}else{ // swap complete, update grid indices
			firstCell.posX = firstCell.frameHeight;
			firstCell.posY = firstCell.frameIndex;
			secondCell.posX = secondCell.frameHeight;
			secondCell.posY = secondCell.frameIndex;
			grid[firstCell.frameIndex / CELL_SIZE][firstCell.frameHeight / CELL_SIZE] = firstCell;
			grid[secondCell.frameIndex / CELL_SIZE][secondCell.frameHeight / CELL_SIZE] = secondCell;

			// A move that makes no run leaves state other than 1; a state 4 or 6 set by
			// resolveMatches is replaced by 3 here.
			resolveMatches();
			if(state != 1)
			{
				// invalid move, animate swap back
				firstCell.frameHeight=(int)secondCell.posX;
				firstCell.frameIndex=(int)secondCell.posY;
				secondCell.frameHeight=(int)firstCell.posX;
				secondCell.frameIndex=(int)firstCell.posY;
				state = 3;
			}else{
				// record the move
				moveResult.x=firstCell.frameHeight/CELL_SIZE;
				moveResult.y=firstCell.frameIndex/CELL_SIZE;
				moveResult.width=secondCell.frameHeight/CELL_SIZE;
				moveResult.height=secondCell.frameIndex/CELL_SIZE;
				events.add(EVENT_MOVE);
				events.add(moveResult.x);
				events.add(moveResult.y);
				events.add(moveResult.width);
				events.add(moveResult.height);
				movePending = true;
				movesMade++;
				// With 10 moves allowed, the text reads 5/10 after the 4th move and 10/10 after
				// the 10th.
				if(movesMade==movesLeft)
				{
					movesText=movesLeft+"/"+movesLeft;
				}else movesText=(movesMade+1)+"/"+movesLeft;
			}
		}
	}

	/**
	 * Picks the neighbour of the selected cell in the drag direction and sets each cell's target
	 * to the other's position; a neighbour off the board leaves state idle.
	 */
	private void trySwap(final int direction)
	{
		final int gridX=((int)selected.posX)/CELL_SIZE;
		final int gridY=((int)selected.posY)/CELL_SIZE;
		firstCell=grid[gridY][gridX];
		secondCell=null;
		// 0 left, 1 right, 2 up, 3 down
		switch(direction)
		{
		case 0->{
			if(gridX>0)
			{
				secondCell = grid[gridY][gridX - 1];
			}
		}
		case 1->{
			if(gridX+1<8)
			{
				secondCell = grid[gridY][gridX + 1];
			}
		}
		case 2->{
			if(gridY>0)
			{
				secondCell = grid[gridY - 1][gridX];
			}
		}
		default->{
			if(gridY+1<7)
			{
				secondCell = grid[gridY + 1][gridX];
			}
		}
		}
		if(secondCell!=null)
		{
			firstCell.frameHeight=(int)secondCell.posX;
			firstCell.frameIndex=(int)secondCell.posY;
			secondCell.frameHeight=(int)firstCell.posX;
			secondCell.frameIndex=(int)firstCell.posY;
			state=2;
		}else state=0;
		// The drag is used up; a finger still held picks a cell again.
		selected=null;
	}

	/**
	 * Counts each bomb timer down by one. A timer reaching zero bursts particles on its cell, and
	 * the sound plays once per call however many timers reached zero.
	 */
	private void tickBombs()
	{
		boolean detonated=false;
		for(int y=0;y<7;++y)
		{
			for(int x=0;x<8;++x)
			{
				if(grid[y][x].frameY > 0)
				{
					grid[y][x].frameY--;
					if(grid[y][x].frameY<=0)
					{
						spawnParticles(x,y);
						grid[y][x].frameY=0;
						detonated = true;
					}
				}
			}
		}
		if(detonated)
		{
			sounds.playSound(SOUND_BOMBTICK);
		}
	}
	
	/**
	 * Spawns up to 10 particles at random points inside the cell, each taking the first dead one
	 * in the pool; when none is free the rest are dropped.
	 */
	private void spawnParticles(final int x, final int y)
	{
		for(int i=0;i<10;++i)
		{
			for(int p=0;p<particles.length;++p)
			{
				if(!particles[p].alive)
				{
					final int x2=x*CELL_SIZE+RandomUtil.nextInt(CELL_SIZE);
					final int y2=y*CELL_SIZE+RandomUtil.nextInt(CELL_SIZE);
					particles[p].spawn(x2+FIELD_X,y2+FIELD_Y);
					break;
				}
			}
		}
	}
	
	/**
	 * Takes the first inactive popup of the ten and does nothing if all are active. The text shows
	 * the same points addScore gives, and runWidth and runHeight span the run in pixels, e.g. a
	 * horizontal run of 4 gives 200 by 50.
	 */
	private void spawnPopup(final int colour, final int count,
			final int markerX, final int markerY, final int stepX, final int stepY)
	{
		for(final Popup p: popups)
		{
			if(!p.active)
			{
				p.active = true;
				p.text = switch(count)
				{
				case 3 -> "1";
				case 4 -> "2";
				case 5 -> "3";
				default -> String.valueOf(count);
				};
				
				p.style = switch(colour)
				{
				case 0 -> 2;
				case 1 -> 4;
				case 2 -> 6;
				case 4 -> 5;
				default -> 1;
				};
				
				p.x = markerX * CELL_SIZE + 31;
				p.y = markerY * CELL_SIZE + FIELD_Y-8;
				p.runWidth = stepX*CELL_SIZE;
				p.runHeight = stepY*CELL_SIZE;
				p.duration = 60;
				break;
			}
		}
	}
	
	/**
	 * Converts a run length to points, 3 to 1, 4 to 2 and 5 to 3, while longer runs keep their
	 * length. Only purple is scaled, e.g. a purple run of 4 with multiplier 8 adds 16; colours 3
	 * and 5 add nothing.
	 */
	private void addScore(final int colour, int count)
	{
		if(count==3)
		{
			count=1;
		}else if(count==4)
		{
			count=2;
		}else if(count==5)
		{
			count=3;
		}
		if(colour==0)
		{
			this.scoreGreen+=count;
		}else if(colour==1)
		{
			this.scoreBlue+=count;
		}else if(colour==2)
		{
			this.scorePurple+=count*multiplier;
		}else if(colour==4)
		{
			this.scoreRed+=count;
		}
	}
	
	/**
	 * Counts runs along each row, then each column. A run of three or more gets a popup, is marked
	 * with frameWidth 2, is scored and adds one to the combo. A cell in both a row and a column
	 * run is marked once but scored in both.
	 */
	private void resolveMatches()
	{
		final int[]fallAmounts=new int[8];
		state=0;
		for(int y=0;y<7;++y)
		{
			int count=0;
			for(int x=0;x<8;++x)
			{
				++count;
				// count already includes this cell, so the run ends at x and begins at x - count +
				// 1.
				if(isRunBreak(x,y,true))
				{
					if(count>=3)
					{
						int startX = x - count + 1;
						spawnPopup(grid[y][x].frameX, count, startX, y, count, 1);
						for(int i=startX;i<=x;++i)
						{
							grid[y][i].frameWidth = 2;
						}
						addScore(grid[y][x].frameX,count);
						++this.comboCount;
						state=1;
					}
					count=0;
				}
			}
		}
		for(int x=0;x<8;++x)
		{
			int count=0;
			for(int y=0;y<7;++y)
			{
				++count;
				if(isRunBreak(x,y,false))
				{
					if(count>=3)
					{
						int startY = y - count + 1;
						spawnPopup(grid[y][x].frameX, count, x, startY, 1, count);
						for(int i=startY;i<=y;++i)
						{
							grid[i][x].frameWidth = 2;
						}
						addScore(grid[y][x].frameX,count);
						++this.comboCount;
						state=1;
					}
					count=0;
				}
			}
		}
		// Marked cells go back above the board stacked per column, each one 50 pixels above the
		// previous, and all other cells are flagged as falling; nulling the grid lets fallCells
		// drop them all and refill it.
		if(state==1)
		{
			// apply gravity
			boolean fallingLock=false;
			for(int y=0;y<7;++y)
			{
				for(int x=0;x<8;++x)
				{
					if(grid[y][x].frameWidth == 2)
					{
						this.clearedCount++;
						spawnParticles(x,y);
						respawnCell(grid[y][x]);
						grid[y][x].posY-=fallAmounts[x];
						fallAmounts[x]+=50;
						fallingLock=true;
					}else{
						grid[y][x].frameWidth =1;
					}
				}
			}
			for(int y=0;y<7;++y)
			{
				for(int x=0;x<8;++x)
				{
					grid[y][x]=null;
				}
			}
			if(fallingLock)
			{
				if(!this.starting)
				{
					sounds.playSound(SOUND_POP);
				}
			}
		}else{
			// With no run found the chain is over; a combo counts toward bestCombo only if it had
			// more than one run.
			if(this.comboCount>1)
			{
				if(this.comboCount>this.bestCombo)
				{
					this.bestCombo=this.comboCount;
				}
			}
			this.comboCount=0;
			// Being out of moves takes priority over the check for a possible match.
			if(this.movesMade==this.movesLeft)
			{
				this.state=4;
			}else if(!hasPossibleMatch())
			{
				this.state=6;
			}
		}
	}
	
	/**
	 * Same counting as resolveMatches but without side effects; returns at the first run of three.
	 */
	private boolean hasMatch()
	{
		for(int y=0;y<7;++y)
		{
			int count=0;
			for(int x=0;x<8;++x)
			{
				++count;
				if(isRunBreak(x,y,true))
				{
					if(count>=3) return true;
					count=0;
				}
			}
		}
		for(int x=0;x<8;++x)
		{
			int count=0;
			for(int y=0;y<7;++y)
			{
				++count;
				if(isRunBreak(x,y,false))
				{
					if(count>=3) return true;
					count=0;
				}
			}
		}
		return false;
	}
	
	/**
	 * Value 3 gives six cells that have no bomb timer a timer of 3 or 4. Values 1 and 4 recolour
	 * six cells to colour 4 or 5, skipping cells already that colour. Cells are drawn at random
	 * until one qualifies.
	 */
	private void spawnSpecial(final int value)
	{
		if(value==4)
		{
			sounds.playSound("sound/spell1_0.mp3");
		}else if(value==1)
		{
			sounds.playSound("sound/195228__soundartist__bottle05.mp3");
		}else if(value==3)
		{
			sounds.playSound(SOUND_BOMBTICK);
		}
		int x=0, y=0;
		for(int i=0;i<spawned.length;++i)
		{
			boolean foundCell = false;
			while(!foundCell)
			{
				x=random.nextInt(8);
				y=random.nextInt(7);
				if(value==3&&grid[y][x].frameY<=0)
				{
					// Ignite non-bombed cell with a random timer between 3 and 4
					grid[y][x].frameY=random.nextInt(2)+3;
					foundCell=true;
					continue;
				}else if(value==3) continue;
				
				if(grid[y][x].frameX == (value == 1?4:5))
				{
					continue;
				}
				grid[y][x].frameX=value == 1?4:5;
				foundCell=true;
			}
			spawned[i] = grid[y][x];
			spawnParticles(x,y);
		}
	}
	
	/**
	 * Sends each cell of the target colour back above the board, stacked per column, and flags the
	 * rest as falling. It then empties the grid and sets state 1 so update runs fallCells. It adds
	 * nothing to clearedCount or the scores.
	 */
	private void clearColor(final int targetColour)
	{
		final int[]fallAmounts=new int[8];
		for(int y=0;y<7;++y)
		{
			for(int x=0;x<8;++x)
			{
				if(grid[y][x].frameX == targetColour)
				{
					spawnParticles(x,y);
					respawnCell(grid[y][x]);
					grid[y][x].posY-=fallAmounts[x];
					fallAmounts[x]+=50;
				}else{
					grid[y][x].frameWidth =1;
				}
				grid[y][x]=null;
			}
		}
		sounds.playSound(SOUND_POP);
		this.state=1;
	}

	private void updateParticles()
	{
		for(final Particle particle:particles)
		{
			if(particle.alive)
			{
				particle.update();
			}
		}
	}
	
	private void updatePopups()
	{
		for(final Popup popup: popups)
		{
			if(popup.active) popup.update();
		}
	}

	/**
	 * Moves each falling cell SPEED pixels down, then settles any falling cell whose next row is
	 * the floor or occupied by placing it in the row above. The scan repeats because a cell that
	 * lands can support one above it in the same column. Once a frame starts with nothing falling,
	 * resolveMatches looks for cascades.
	 */
	private void fallCells()
	{
		boolean falling=false;
		for(final FrameBounds cell:cellPool)
		{
			if(cell.frameWidth ==1)
			{
				cell.posY+=SPEED;
				falling=true;
			}
		}
		boolean requiresUpdate=true;
		while(requiresUpdate)
		{
			requiresUpdate=false;
			for(final FrameBounds cell:cellPool)
			{
				if(cell.frameWidth ==1)
				{
					int x=((int)cell.posX)/CELL_SIZE;
					// Row just below the cell's top edge: posY 300 gives row 7, the floor, so the
					// cell lands in row 6. Cells still above the board give row 0 or less and keep
					// falling.
					int y=(((int)cell.posY)+CELL_SIZE)/CELL_SIZE;
					if(y>0&&(y>=7||grid[y][x]!=null))
					{
						y--;
						cell.posX=x*CELL_SIZE;
						cell.posY=y*CELL_SIZE;
						cell.frameWidth =0;
						grid[y][x]=cell;
						requiresUpdate=true;
					}
				}
			}
		}
		if(!falling)
		{
			resolveMatches();
		}
	}
	
	// Returns the last move and clears the pending flag
	public RectBounds takeMoveResult()
	{
		movePending=false;
		return moveResult;
	}
	
	/**
	 * With nothing selected, a touch selects the cell whose on-screen square overlaps a 5 by 5 box
	 * at the touch point. With a cell selected, an armed bomb clears that cell's colour and a
	 * release deselects. A held drag past DRAG_THRESHOLD calls trySwap, checking horizontal before
	 * vertical, so dx 20 and dy 30 swaps right.
	 */
	public void onTouch(TouchEvent e, boolean held)
	{
		if(selected==null)
		{
			for(final FrameBounds cell:cellPool)
			{
				if(CollisionUtil.overlaps((int)cell.posX+FIELD_X, (int)cell.posY+FIELD_Y,
						CELL_SIZE,CELL_SIZE,
						e.x, e.y, 5, 5))
				{
					selected=cell;
					dragStartX=e.x;
					dragStartY=e.y;
					break;
				}
			}
		}else {
			// Bomb, release or drag direction
			if(bombArmed)
			{
				events.add(EVENT_BOMB);
				events.add(selected.frameX);
				pendingTarget=selected.frameX;
				clearColor(pendingTarget);
				bombArmed=false;
			}
			else if(!held) selected = null;
			else if(e.x!=-500 && e.y!=-500) {
				final int dx = e.currentX - dragStartX;
				final int dy = e.currentY - dragStartY;
				if (dx > DRAG_THRESHOLD) trySwap(1);
				else if (dx < -DRAG_THRESHOLD) trySwap(0);
				else if (dy > DRAG_THRESHOLD) trySwap(3);
				else if (dy < -DRAG_THRESHOLD) trySwap(2);
			}
		}
	}

	public void start(int moves, Random rng, int difficulty)
	{
		// 2 shifted left by difficulty / 20, e.g. difficulty 45 gives 8.
		multiplier = 2 << (difficulty  / 20);
		initialMoves=moves;
		// Must be set before the loop below, where respawnCell draws colours.
		this.random=rng;
		this.movesLeft=initialMoves;
		this.starting=true;
		int index=0;
		for(int y=0;y<7;++y)
		{
			for(int x=0;x<8;++x)
			{
				grid[y][x]=null;
				cellPool[index].posX=x*CELL_SIZE;
				respawnCell(cellPool[index]);
				// Stacks each column above the board, row 0 at -50 and row 6 at -350, so the cells
				// land in order.
				cellPool[index].posY-=y*CELL_SIZE;
				++index;
			}
		}
		this.state=1;
		while(this.state==1) fallCells();
		for(final Particle p:this.particles)
		{
			p.alive=false;
		}
		for(final Popup p:this.popups)
		{
			p.active=p.visible=false;
		}
		this.bestCombo=0;
		this.comboCount=0;
		this.scoreGreen=0;
		this.scoreBlue=0;
		this.scorePurple=0;
		this.scoreRed=0;
		this.clearedCount=0;
		this.movesText="1/"+moves;
		this.needsRefill=false;
		this.pendingTarget = -1;
		this.bombArmed = false;
		this.movePending=false;
		this.events.clear();
		this.starting=false;
	}
	
	/**
	 * Reseeds the generator and draws startingCalls numbers to reach the saved point in its
	 * sequence. It then reads a colour and a bomb timer for each cell in row order from index 6,
	 * so saveData needs 118 entries. Needs start to have run, so that random and the grid are set.
	 */
	public void loadSave(String[] saveData)
	{
		final long seed=Long.parseLong(saveData[1]);
		final int startingCalls=Integer.parseInt(saveData[5]);
		random.setSeed(seed);
		for(int i=0;i<startingCalls;++i)
		{
			random.nextInt();
		}
		int index = 6;
		for(int y=0;y<7;++y)
		{
			for(int x=0;x<8;++x)
			{
				final FrameBounds cell=grid[y][x];
				cell.frameX=Integer.parseInt(saveData[index++]);
				cell.frameY=Integer.parseInt(saveData[index++]);
			}
		}
	}

	/**
	 * Resets the round's scores and move count and clears any selection, then ticks each bomb
	 * once. After a special, resolveMatches clears any runs the recoloured cells made.
	 */
	public void resetRound()
	{
		this.scoreGreen=0;
		this.scoreBlue=0;
		this.scorePurple=0;
		this.scoreRed=0;
		this.movesMade=0;
		this.movesText="1/"+movesLeft;
		this.state=0;
		this.selected=null;
		this.dragStartX=-500;
		this.dragStartY=-500;
		tickBombs();
		if(needsRefill)
		{
			resolveMatches();
			needsRefill=false;
		}
	}

	public void recordSpecialUse(int ability)
	{
		events.add(EVENT_SPECIAL);
		events.add(ability);
	}

	public void addMove()
	{
		this.movesLeft++;
	    movesText=(movesMade+1)+"/"+movesLeft;
	}

	/**
	 * Ability 2 sets the allowed moves to one less than the starting count; abilities 1, 3 and 4
	 * call spawnSpecial and have resetRound resolve matches.
	 */
	public void activateSpecial(int ability)
	{
		if(ability == 2)
		{
			movesLeft=initialMoves-1;
			sounds.playSound("sound/spell1_0.mp3");
		}else if(ability == 1 || ability == 3 || ability == 4)
		{
			spawnSpecial(ability);
			needsRefill=true;
		}
	}

	/**
	 * States 0, 4, 5 and 6 only advance particles and popups; board motion happens in states 1 to
	 * 3.
	 */
	public void update()
	{
		switch (state)
		{
		case 1 -> fallCells();
		case 2 -> finishSwap();
		case 3 -> animateSwap();
		}
		updateParticles();
		updatePopups();
	}

	public void retry()
	{
		scorePurple=0;
		movesLeft=initialMoves;
		state=5;
	}
	
	/**
	 * Returns the colour last cleared by a bomb, or -1 if none, and resets it so each bomb is
	 * reported once.
	 */
	public int consumePendingTarget()
	{
		final int color=pendingTarget;
		pendingTarget=-1;
		return color;
	}
	
	/**
	 * One line per row of colour numbers; needs every grid slot filled, so it cannot run while
	 * cells fall.
	 */
	@Override
	public String toString()
	{
		final StringBuilder builder=new StringBuilder();
		for(int y=0;y<7;++y)
		{
			for(int x=0;x<8;++x)
			{
				builder.append(grid[y][x].frameX);
				builder.append(" ");
			}
			builder.append("\n");
		}
		return builder.toString();
	}

	public boolean isBombArmed()
	{
		return bombArmed;
	}
	
	public void armBomb()
	{
		this.bombArmed=true;
	}
	
	public void clearRedScore()
	{
		this.scoreRed=0;
	}
	
	public boolean hasMoveResult()
	{
		return movePending;
	}
	
	public Particle[] getParticles()
	{
		return particles;
	}
	
	public Popup[] getPopups()
	{
		return popups;
	}

	public int getState()
	{
		return state;
	}

	public int getScoreGreen()
	{
		return scoreGreen;
	}

	public int getScoreBlue()
	{
		return scoreBlue;
	}

	public int getScorePurple()
	{
		return scorePurple;
	}

	public int getScoreRed()
	{
		return scoreRed;
	}

	public int getBestCombo()
	{
		return bestCombo;
	}

	public int getClearedCount()
	{
		return clearedCount;
	}

	public String getMovesText()
	{
		return movesText;
	}

	public FrameBounds[] getCellPool()
	{
		return cellPool;
	}

	public boolean hasPendingTarget()
	{
		return pendingTarget!=-1;
	}

	public List<Integer> getEvents()
	{
		return events;
	}

	public int nextRandom(int bound)
	{
		return random.nextInt(bound);
	}
	
}

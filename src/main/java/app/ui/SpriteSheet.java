package app.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.draw.ScreenDrawer;

/**
 * 动画精灵图
 */
public class SpriteSheet {
	final static int ENTRY_SIZE_SHORT	= 2;// 动画类表项为2字节，短帧索引(1B)+帧停留时间(1B)
	final static int ENTRY_BYTES		= 4;	// CELL类表项为4字节，短矩形框索引(1B)+短翻转标志(1B)+短X轴(1B)+短Y轴(1B)
	final static int FRAME_BYTES		= 4;	// 帧表项为4字节
	final static int ATTR_BYTES			= 4;	// 动画类表项为4字节
	final static int RECORD_BYTES		= 4;	// 矩形表项为4字节
	final static int CELL_BYTES			= 4;
	short			partRects[];
	byte 			partOffsetX[];	// 第i个CELL之X轴偏移
	byte 			partOffsetY[];	// 第i个CELL之Y轴偏移
	byte 			partData[][];	// 第i类动画，第j帧的CELL序列
	int 			partCount;
	byte 			animFrameCount[];	// 第i类动画的帧数(< 255)
	byte 			animFrames[][];	// 第i类第j帧的索引项(Byte[2] - partData的索引值+停留时间)
	byte 			animLoopCount[];	// 动画循环次数(255=forever)
	short			animExtra[];

	
	/**
	 * 设置即将显示的动画(0-N)
	 * @param i		动画索引
	 * @param ignoreCheck	是否强行执行动画切换
	 * @param p		动画信息缓存：p[0]当前帧图案索引，p[1]动画索引，p[2]当前帧序号，p[3]当前帧累计时间
	 * @param retval	未切换动画时的返回值
	 * @return 未切换时返回 retval，否则 false
	 */
	public boolean setAnimation( int i, boolean ignoreCheck, int[] p, boolean retval) {
		// The same animation without force keeps the current frame and timer and hands back the
		// caller's retval.
		if( i==p[1] && !ignoreCheck )
			return retval;

		p[1] = i;				// 更改动画索引
		p[2] = 0;				// 动画当前播放到第j帧
		p[3] = 0;				// 当前帧累计时间
		// An out-of-range animation leaves p[0] at -1.
		p[0] = getFrameIndex(p[1], p[2]);		// 获取动画当前帧实际显示图案索引
		return false;
	}

	
	/**
	 * 显示动画
	 * @param baseX    参考点坐标 X
	 * @param baseY    参考点坐标 Y
	 * @param vmirror  Y 轴垂直翻转
	 * @param hmirror  X 轴水平翻转
	 * @param frameID  帧索引
	 * @param g        指定绘图区
	 * @param img      指定图像
	 */
	public void drawAnimationFrame(Graphics g, Image img, int baseX, int baseY, boolean vmirror,
			boolean hmirror, int frameID) {
		 
		// frameID indexes partData, so the -1 from getFrameIndex cannot be passed here.
		byte[] cells = partData[frameID];

		int offset = 0;
		for (int i = 0, ii = cells.length; i < ii; i += CELL_BYTES) {
			// 一 取部件参数
			int iconID = cells[i] & 255;
			// partRects holds four shorts per rect, so rect 3 starts at slot 12.
			iconID = iconID << 2;

			// 2. cell 使用 rect --------
			int attr = cells[i + 1] & 255;
			short pw = partRects[iconID];
			short ph = partRects[iconID + 1];
			short px = partRects[iconID + 2];
			short py = partRects[iconID + 3];

			// 4. 坐标翻转 ----------------
			boolean mirrorh = vmirror ^ ((attr & 1) != 0);
			boolean mirrorv = hmirror ^ ((attr & 2) != 0);

			// 5. 计算坐标 -----------------
			int drawX = vmirror ? baseX - cells[i + 2] : baseX + cells[i + 2];
			int drawY = hmirror ? baseY - cells[i + 3] : baseY + cells[i + 3];
			drawX = drawX - (mirrorh ? px : 0); // 某个 CELL 水平翻转后原点需要平移
			drawY = drawY - (mirrorv ? py : 0); // 某个 CELL 垂直翻转

			drawX += 0;			// 坐标偏移量
			drawY += 10;

			int transform = 0;

			if (!mirrorh && !mirrorv) {
				transform = 6;
			} else if (mirrorh && !mirrorv) {
				transform = 4;
			} else if (!mirrorh && mirrorv) {
				transform = 5;
			} else {
				transform = 2;
			}

			// A failing cell is skipped; the remaining cells still draw.
			try {
				ScreenDrawer.getInstance().drawTransformed(g, drawX, drawY, px, py, pw, ph,
						transform, img);
			} catch (Exception ex) {

			}

		} // end of for:cells
	}

	
	/**
	 * 获取当前帧的索引值
	 * @param i 指定动画
	 * @param j 指定帧
	 * @return 帧图案索引，越界时返回 -1
	 */
	public int getFrameIndex(int i, int j) {
		if (i < 0 || i >= animFrameCount.length)
			return -1;
		if (j < 0 || j >= animFrameCount[i])
			return -1;
		// Two bytes per frame, index then delay; frame 3 reads byte 6.
		return animFrames[i][j << 1] & 255;
	}

	
	/**
	 * 获取当前动画的帧数
	 */
	public byte getFrameCount(int p[]) {
		return animFrameCount[ p[1] ];
	}

	public void load(DataInputStream ds) throws Exception {
		try {
			int len = ds.readUnsignedShort();	// 获取该对象序列的长度
			
			partCount = ds.readUnsignedShort();	// CELL总量(分解图要显示多少个分解图)
			int rectCount = ds.readUnsignedShort();	// 矩形总数(分解图要显示多少个矩形)
			partRects = new short[rectCount * 4];	// 矩形集合
			boolean shortRect = (ds.readByte() == 1);	// 读取RECT表标志位(标志位为1则表示矩阵信息位1字节，否则为2字节)
			for (int k=0; k<rectCount; k++) {	// 按标志位为每个矩形项取值
				partRects[ k*4 ]   = (short) (shortRect ? ds.readUnsignedByte() : ds.readUnsignedShort());	 // PW
				partRects[ k*4+1 ] = (short) (shortRect ? ds.readUnsignedByte() : ds.readUnsignedShort());	 // PH
				partRects[ k*4+2 ] = (short) (shortRect ? ds.readUnsignedByte() : ds.readUnsignedShort());	 // PX
				partRects[ k*4+3 ] = (short) (shortRect ? ds.readUnsignedByte() : ds.readUnsignedShort());	 // PY
			}
			
			int cellCount = ds.readUnsignedShort();	// 分类总数
			partOffsetX = new byte[cellCount * 4];
			partOffsetY = new byte[cellCount * 4];
			partData = new byte[cellCount][];

			for (int k=0; k<cellCount; k++) {
				int attr = ds.readUnsignedByte();	// 读取分类标志位
				int cellTabSize = ds.readUnsignedByte();	// 读取分类项总数
				partData[k] = new byte[cellTabSize * CELL_BYTES];
				ds.read( partData[k], 0, cellTabSize*CELL_BYTES );	// 包含矩形索引,翻转标志,X轴坐标,Y轴坐标(各占1字节)
				ds.read( partOffsetX, k << 2, CELL_BYTES); // 读取CELL之X轴偏移(4B)
				ds.read( partOffsetY, k << 2, CELL_BYTES); // 读取CELL之Y轴偏移(4B)
			}

			int animCount = ds.readUnsignedShort();	// 读取动画总数
			animFrameCount = new byte[animCount];	// 每类动画帧数(< 255)
			animFrames = new byte[animCount][];	// 动画帧序列表
			animLoopCount = new byte[animCount];	// 动画循环次数(255=forever)
			animExtra = new short[animCount*4];		// 扩展数据

			for (int k=0; k<animCount; k++) {
				int attr = ds.readUnsignedByte();	// 读取该动画标志位
				int frameCount = ds.readUnsignedByte();	// 读取该动画帧数
				animFrameCount[k] = (byte)frameCount;
				animFrames[k] = new byte[frameCount *2];

				ds.read( animFrames[k], 0, frameCount*2 ); // 2 byte for each frame
				animLoopCount[k] = (byte)ds.readUnsignedByte();	// 读取动画循环次数

				// For example, attr 12 with 3 frames gives (11 - 6 - 1) / 2 = 2 extras; animExtra
				// has room for four per animation.
				int extra = ((attr-1) - (frameCount*2) - 1)/2;	// 计算扩展数据个数
				for( int j=0; j<extra; j++ ) {
					// Keeps the signed high byte: 0x0500 gives 5, 0xFF00 gives -1.
					animExtra[k*4 + j] = (short) ( ds.readShort() >> 8 );
				}
			}
			ds.close();
			ds = null;

		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();

		}
	}

	/**
	 * 
	 * @param p			动画信息缓存（见setAnimation()）
	 * @return			true表示动画播放结束一次，否则false
	 */
	public boolean advance(int p[]) {
		boolean end = false;
		int delay;
		// 1 执行动画帧步进 ------------------------------------------------
		p[3]++;
		// p[3] counts first, so a delay of 3 shows the frame for three calls; 0 or 1 advances on
		// every call.
		delay = animFrames[p[1]][(p[2]*2)+1];		//取当前帧显示停留时间

		if (p[3] < delay) {						//判断是否进入下一帧
			return end;	
		} else {
			p[2]++;									//进入下一帧
			// true comes back once per pass; animLoopCount is not consulted.
			if (p[2] > animFrameCount[p[1]]-1) {	//判断是否超过当前动画帧总数
				p[2] = 0;							//从头播放当前动画
				end = true;	
			}

			p[0] = getFrameIndex( p[1], p[2] );		//获取当前帧索引值
			p[3] = 0;								//重置停留时间
			return end;
		}
	}
}

package app.draw;

import app.ui.SpriteSheet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenDrawer {
	public static final byte TRANSFORM_FLIP_X 		= 0x1;
	public static final byte TRANSFORM_FLIP_Y 		= 0x2;
	public static final byte TRANSFORM_ROTATE_90 	= 0x5;
	public static final byte TRANSFORM_ROTATE_180 	= 0x3;
	public static final byte TRANSFORM_ROTATE_270 	= 0x4;

	public static final byte TRANSFORM_ROTATE_90_FLIP = 0x6;
	public static final byte TRANSFORM_NONE = 0;

	private static ScreenDrawer instance = null;

	private int scrollX = 0;
	private int scrollY = 0;
	public int anchor = Graphics.LEFT|Graphics.TOP;

	private int baseColor = 0x360000;
	public int scrollOffset = 0;
	public int[] codes;

	/**
	 * Lấy các thông số của hàm cos tương ứng vs số độ
	 */
	private int[] cosTable = new int[] {4096, 3547, 2048, 0, -2048, -3547, -4096, -3547, -2048, 0, 2048, 3547};
	/**
	 * Lấy các thông số của hàm sin tương ứng vs số độ
	 */
	private int[] sinTable = new int[] {0, 2048, 3547, 4096, 3547, 2048, 0, -2048, -3547, -4096, -3547, -2048};
	public ScreenDrawer(){
		// Order matters here. indexOfCode returns the position in this array, so inserting or
		// removing an entry shifts the result for every later code.
		codes = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
				12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
				51, 52, 53, 54, 55, 56, 57,
				71, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90,
				401, 402, 403, 404, 405, 406,
				411, 421, 422, 423, 424, 425, 426, 427, 428,
				441, 442, 443, 444, 445,
				801, 802, 803, 804, 811, 812, 813, 814, 821, 822, 823, 824, 825, 831,
				901, 911, 912, 913,
				921, 931, 941, 951, 965, 991, 992, 993, 998, 999,
				1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 1018};
	}
	
	/**
	 * Hiển thị hình ảnh với các phương thức biến đổi trên ảnh nguồn như: Lật ngang, lật dọc, quay góc vuông
	 * 
	 * @param g Đối tượng đồ họa
	 * @param destX Tọa độ x của hình ảnh đích
	 * @param destY Tọa độ y của hình ảnh đích
	 * @param sourceWidth Chiều rộng vùng vẽ của hình ảnh
	 * @param sourceHeight Chiều cao của vùng vẽ
	 * @param sourceX Tọa độ x của hình ảnh nguồn
	 * @param sourceY Tọa độ y của hình ảnh nguồn
	 * @param transform Phương thức biến đổi
	 * @param image hình ảnh sử dụng
	 */
	public void drawTransformed(Graphics g,int destX,int destY,int sourceWidth,int sourceHeight,int sourceX,int sourceY,int transform,Image image){
		// A null image draws nothing and leaves the clip as it was.
		if(image==null) return;
		int transformCode = 0;
		int regionWidth = sourceWidth;
		int regionHeight = sourceHeight;
		int regionX = sourceX;
		int regionY = sourceY;
		switch (transform) {
		case TRANSFORM_FLIP_X:
			transformCode = 2;
			regionWidth = sourceHeight;
			regionHeight = sourceWidth;
			regionX = sourceY;
			regionY = image.getWidth() - sourceX - sourceWidth;
			break;
		case TRANSFORM_FLIP_Y:
			transformCode = 1;
			regionX = image.getWidth() - sourceX - sourceWidth;
			regionY = image.getHeight() - sourceY - sourceHeight;
			break;
		case TRANSFORM_ROTATE_180:
			transformCode = 1;
			regionWidth = sourceHeight;
			regionHeight = sourceWidth;
			regionX = image.getHeight() - sourceY - sourceHeight;
			regionY = sourceX;
			break;
		case TRANSFORM_ROTATE_90:
			transformCode = 3;
			regionY = image.getHeight() - sourceY - sourceHeight;
			break;
		case TRANSFORM_ROTATE_270:
			transformCode = 2;
			regionX = image.getWidth() - sourceX - sourceWidth;
			break;
		}
		// The clip is sized from the region values. Where the switch swaps them, it is
		// sourceHeight wide and sourceWidth tall.
		g.setClip(destX, destY, regionWidth, regionHeight);
		// Only values above 5 take this path, which among the constants means 6. No case above
		// matches 6, so the source region shows unturned by shifting the whole image under the
		// clip. Every other value goes through drawRegion with the transformCode set by the
		// switch, or 0 when no case matched.
		if (transform>TRANSFORM_ROTATE_90) {
			g.drawImage(image,destX-regionX,destY-regionY,anchor);
		}else {
			g.drawRegion(image,sourceX,sourceY,sourceWidth,sourceHeight,transformCode,destX,destY,anchor);
		}
		g.setClip(0, 0, 128, 160);
	}

	/**
	 *Hàm đọc ảnh 
	 * @param url Đường dẫn ảnh
	 * @return Hình ảnh, hoặc null nếu lỗi
	 */
	public Image loadImage(String url){
		Image img = null;
		try {
			img = Image.createImage(url);;
		}catch(Exception ex) {
			System.out.println("load image error");
		}
		return img;
	}
	/**
	 * Hàm đọc file tài nguyên
	 * @param url Đường dẫn file
	 * @return Mảng byte
	 */
	public byte[] readResource(String url){
		byte[] res = null;
		try {
			InputStream is = getClass().getResourceAsStream(url);
			// The array is sized from available() and filled by readFully. Any exception,
			// including a missing resource, returns null.
			res = new byte[is.available()];
			new DataInputStream(is).readFully(res);
			is.close();
		}catch (Exception e){
			System.out.println("Load resource error - "+e);
		}
		return res;
	}
	/**
	 * Hàm đọc hoạt cảnh từ tên cho trước
	 * @param name Tên hoạt cảnh
	 * @return Hoạt cảnh
	 */
	public SpriteSheet loadAnimation(String name){
		SpriteSheet res = null;
		try {
			InputStream is = this.getClass().getResourceAsStream("/res/data/"+name+".dat");
			DataInputStream dis = new DataInputStream(is);
			// The sheet exists before load runs, so a failure inside load returns the partly
			// loaded sheet rather than null.
			res = new SpriteSheet();
			res.load(dis);
		}catch (Exception ex){
			System.out.println("load animation res error");
			ex.printStackTrace();
		}
		return res;
	}
	/**
	 * HÀm gói dòng chữ vào bảng
	 * @param wrappedLines Mảng vector
	 * @param Data Chuỗi cần ngắt dòng
	 * @param width Chiều rộng
	 */
	public void appendWrapped(Vector wrappedLines, String Data, int width){
		int spacePos = 0;
		String dataString = null;
		do{
			spacePos = measureLineBreak(Data, GameConfig.defaultFont, width, false);
			// Zero means the remainder fits, and it is stored as the last line. Text ending in a
			// newline therefore adds an empty final line.
			if (spacePos==0)
			{
				// Giữ tối đa 7 dòng trong danh sách
				if(wrappedLines.size() < 7){
					wrappedLines.addElement(Data);
				}
				else{
					wrappedLines.removeElementAt(0);
					wrappedLines.addElement(Data);
				}
				return;
			}
			// The newline counted into the piece is left out of the stored line but is still
			// skipped when Data is cut below.
			if (Data.charAt(spacePos-1)=='\n')
			{
				dataString=Data.substring(0,spacePos-1);
			}else{
				dataString=Data.substring(0,spacePos);
			}

			// Giữ tối đa 7 dòng trong danh sách
			if(wrappedLines.size() < 7){
				wrappedLines.addElement(dataString);
			}
			else{
				wrappedLines.removeElementAt(0);
				wrappedLines.addElement(dataString);
			}
			Data=Data.substring(spacePos,Data.length());
		}while(true);
	}
	/**
	 * Hàm phân chia câu thành các dòng
	 * @param Data Chuỗi cần ngắt dòng
	 * @param width Chiều rộng
	 * @return Vector
	 */
	public Vector wrapText(String Data, int width){
		Vector wrappedLines = new Vector();
		int spacePos = 0;
		String dataString = null;
		do
		{
			spacePos = measureLineBreak(Data, GameConfig.defaultFont, width, false);
			// Same splitting as appendWrapped but without the seven-line cap. Empty input yields
			// one empty line.
			if (spacePos==0)
			{
				wrappedLines.addElement(Data);
				return wrappedLines;
			}
			if (Data.charAt(spacePos-1)=='\n')
			{
				dataString=Data.substring(0,spacePos-1);
			}else{
				dataString=Data.substring(0,spacePos);
			}
			wrappedLines.addElement(dataString);
			Data=Data.substring(spacePos,Data.length());
		}while(true);
	}
	
	/**
	 *Hàm kiểm tra tọa độ x,y có nằm trong vùng hình chữ nhật cho trước hay không 
	 * @param x Tọa độ x
	 * @param y Tọa độ y
	 * @param rx Vị trí x hình chữ nhật
	 * @param ry Vị trí y hình chữ nhật
	 * @param rw Chiều rộng
	 * @param rh Chiều cao
	 * @return Có hoặc không nằm trong vùng
	 */
	public boolean isInRect(int x,int y,int rx,int ry,int rw,int rh){
		boolean res = false;
		// Bounds are exclusive on every side. With rx 0 and rw 10, x 0 and x 10 are both outside
		// and only 1 to 9 count.
		if (x>rx && x<rx +rw && y>ry && y<ry+rh) res = true;
		return res;
	}
	/**
	 * Hàm xóa thể hiện của class
	 */
	public static void clearInstance() {
		instance = null;
	}
	/**
	 * Hàm nạp ảnh từ mảng byte
	 * @param buffer Mảng byte
	 * @return Hình ảnh
	 */
	public Image loadImageBytes (byte[] buffer){
		Image image = null;
		try {  
			image = Image.createImage(buffer, 0, buffer.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}
	/**
	 * Hàm nạp ảnh 1 cách an toàn
	 * @param fileName Tên ảnh
	 * @param position Không được sử dụng
	 * @return hình ảnh
	 */
	public Image loadImageSafe(String fileName, int position) {
		Image image = null;
		try {
			image = Image.createImage(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}
	/**
	 * Hàm tải ảnh (4 byte đầu là độ dài dữ liệu ảnh)
	 * @param path Đường dẫn ảnh
	 * @return Hình ảnh
	 */
	public Image loadPackedImage (String path){
		int len = 0;
		byte[] data = null;
		Image image = null;
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream(path);
			// Resource layout: a 4-byte big-endian length, then that many bytes of image data.
			// Bytes 00 00 01 2C give a 300-byte array.
			len = (in.read()&0xff) << 24| (in.read()&0xff) << 16| (in.read()&0xff) << 8| (in.read()&0xff);
			data = new byte[len];
			new DataInputStream(in).readFully(data);
			in.close();
			in =null;
			System.gc();
		} catch (Exception e) {
			in =null;
			e.printStackTrace();
			System.gc();
			return null;
		}		
		// Decoding happens outside the try, so a decode failure reaches the caller. A failed read
		// returns null instead.
		image = Image.createImage(data,0,data.length);
		return image;
	}
	/**
	 * Hàm vẽ bảng
	 * @param g Đối tượng đồ họa
	 */
	public void drawPanel(Graphics g){
		g.setColor(0x662305);
		g.fillRect(0,45,128,66);//vẽ hình chữ nhật đc tơ màu
		g.setColor(0xe9a218);
		g.drawRect(0,44,127,65);//vẽ hình chữ nhật
	}
	/**
	 * Hàm lát ảnh truyền vào lặp lại trên một vùng
	 * @param g Đối tượng đồ họa
	 * @param image Ảnh truyền vào
	 * @param w Chiều rộng vùng lát
	 * @param h Chiều cao vùng lát
	 */
	public void tileImage(Graphics g, Image image, int w, int h) {
		g.setClip(0, 0, 128, 160);
		for(int i=0;i<w/image.getWidth();i++) {
			for(int j=0;j<h/image.getHeight();j++) {
				g.drawImage(image,image.getWidth()*i,image.getHeight()*j,anchor);
			}
		}
	}
	/**
	 * Hàm vẽ nền
	 * @param g Đối tượng đồ họa
	 */
	public void drawBackground(Graphics g){
		g.setColor(0x662305);
		g.fillRect(0,1,128,160);
		g.setColor(0xe9a218);
		g.drawRect(0,0,127,159);
	}
	/**
	 * Hàm vẽ các dòng
	 * @param g Đối tượng đồ họa
	 * @param img Ảnh truyền vào
	 * @param row Số dòng vẽ
	 * @param destX Tọa độ x đích
	 * @param destY Tọa độ y đích
	 * @param rowWidth Chiều rộng dòng
	 * @param sourceWidth Chiều rộng nguồn
	 * @param sourceHeight Chiều cao nguồn
	 * @param spacing khoảng cách
	 */
	public void drawRepeatedRows(Graphics g, Image img, int row, int destX, int destY, int rowWidth, int sourceWidth, int sourceHeight, int spacing){
		// The image holds three frames side by side. The left end shows frame 0, the right end
		// frame 2, and rowWidth/sourceWidth - 2 copies of frame 1 fill between them.
		for(int i=0;i<row;i++){
			g.setClip(destX, destY+i*spacing, sourceWidth, sourceHeight);
			g.drawImage(img, destX, destY+i*spacing, anchor);
			g.setClip(destX+rowWidth-sourceWidth, destY+i*spacing, sourceWidth, sourceHeight);
			g.drawImage(img, destX+rowWidth-sourceWidth-2*sourceWidth, destY+i*spacing, anchor);
			for(int j=0;j<rowWidth/sourceWidth-2;j++){
				g.setClip(destX+sourceWidth+j*sourceWidth, destY+i*spacing, sourceWidth, sourceHeight);
				g.drawImage(img, destX+sourceWidth+j*sourceWidth-sourceWidth, destY+i*spacing, anchor);
			}
		}
	}
	/**
	 * Hàm vẽ các ô chỉ số, mỗi ô là một đoạn cao 13 pixel của ảnh dọc
	 * @param g Đối tượng đồ họa
	 * @param img Ảnh truyền vào
	 * @param imageHeight Không được sử dụng
	 * @param icon1 Không được sử dụng
	 * @param icon2 Không được sử dụng
	 * @param valueA Giá trị thứ 1
	 * @param valueB Giá trị thứ 2
	 * @param valueC Giá trị thứ 3
	 * @param displayFlags Số ô hiển thị
	 * @param offsetX Không được sử dụng
	 */
	public void drawIndicators(Graphics g,Image img, int imageHeight, int icon1,int icon2,int valueA,int valueB,int valueC,int displayFlags, int offsetX){
		int imageWidth = img.getWidth();
		int segmentHeight = 13;
		int baseX = 0;
		int baseY = 0;
		int paddingX = 5;
		int statusY = 132;
		int offset = 45;
		// Slots sit at x 5, 50 and 95. Case 1 draws A on the right, 2 adds B on the left, and 3
		// adds C in the middle. Other values draw nothing but still reset the clip.
		switch(displayFlags){
		case 1:
			g.setClip(baseX+paddingX+2*offset,baseY+statusY,imageWidth,segmentHeight);
			// The image is a vertical strip of 13-px segments. Raising it by value*13 under a
			// 13-px clip shows segment number value. Value 2 puts the image top at 106, so its
			// rows 26 to 38 appear at y 132.
			g.drawImage(img,baseX+paddingX+2*offset,baseY+statusY-valueA*segmentHeight,anchor);
			break;
		case 2:
			g.setClip(baseX+paddingX,baseY+statusY,imageWidth,segmentHeight);
			g.drawImage(img,baseX+paddingX,baseY+statusY-valueB*segmentHeight,anchor);
			g.setClip(baseX+paddingX+2*offset,baseY+statusY,imageWidth,segmentHeight);
			g.drawImage(img,baseX+paddingX+2*offset,baseY+statusY-valueA*segmentHeight,anchor);
			break;
		case 3:
			g.setClip(baseX+paddingX,baseY+statusY,imageWidth,segmentHeight);
			g.drawImage(img,baseX+paddingX,baseY+statusY-valueB*segmentHeight,anchor);
			g.setClip(baseX+paddingX+offset,baseY+statusY,imageWidth,segmentHeight);
			g.drawImage(img,baseX+paddingX+offset,baseY+statusY-valueC*segmentHeight,anchor);
			g.setClip(baseX+paddingX+2*offset,baseY+statusY,imageWidth,segmentHeight);
			g.drawImage(img,baseX+paddingX+2*offset,baseY+statusY-valueA*segmentHeight,anchor);
			break;
		}
		g.setClip(0,0,128,160);
	}
	/**
	 * Hàm vẽ văn bản
	 * @param g Đối tượng đồ họa
	 * @param text Văn bản
	 * @param x Tọa độ x
	 * @param y Toạn độ y
	 * @param color Màu
	 * @param anchor Điểm neo
	 */
	public void drawText(Graphics g, String text, int x, int y, int color,int anchor){
		if (text == null) return;
		g.setColor(color);
		g.drawString(text,x,y,anchor);
	}

	/**
	 * Hàm vẽ chuỗi văn bản
	 * @param g Đối tượng đồ họa
	 * @param message Câu thông báo
	 * @param charactersPerLine Số ký tự trên một dòng
	 * @param x Tọa độ x
	 * @param y Tọa độ y
	 * @param color Màu
	 * @param anchor Điểm neo
	 */
	public void drawWrappedText(Graphics g, String message, int charactersPerLine, int x, int y, int color, int anchor) {
		if (message == null) {
			message = "";
		}
		int lineHeight = 16;
		String lineOne = null;
		String lineTwo = null;
		String lineThree = null;
		String lineFour = null;

		if (message.length() <= charactersPerLine) {
			lineOne = message;
		} else if (message.length() > charactersPerLine && message.length() <= 2*charactersPerLine) {
			lineOne = message.substring(0, charactersPerLine);
			lineTwo = message.substring(charactersPerLine, message.length());
		} else if (message.length() > 2*charactersPerLine && message.length() <= 3*charactersPerLine) {
			lineOne = message.substring(0, charactersPerLine);
			lineTwo = message.substring(charactersPerLine, 2 * charactersPerLine);
			lineThree = message.substring(2 * charactersPerLine, message.length());
		} else {
			lineOne = message.substring(0, charactersPerLine);
			lineTwo = message.substring(charactersPerLine, 2 * charactersPerLine);
			lineThree = message.substring(2 * charactersPerLine, 3 * charactersPerLine);
			lineFour = message.substring(3 * charactersPerLine, message.length());
		}

		if (lineOne != null) {
			getInstance().drawText(g, lineOne, x, y, color, anchor);
		}
		if (lineTwo != null) {
			getInstance().drawText(g, lineTwo, x, y + lineHeight, color, anchor);
		}
		if (lineThree != null) {
			drawText(g, lineThree, x, y + 2 * lineHeight, color, anchor);
		}
		if (lineFour != null) {
			drawText(g, lineFour, x, y + 3 * lineHeight, color, anchor);
		}
	}
	/**
	 * Hàm vẽ dải
	 * @param g Đối tượng đồ họa
	 * @param image Hình ảnh truyền vào
	 * @param dstX Tọa độ x đích
	 * @param dstY Toạn độ y đích
	 * @param srcX Tọa độ x trong ảnh nguồn
	 * @param srcY Tọa độ y trong ảnh nguồn
	 * @param width Chiều rộng
	 * @param height Chiều cao
	 * @param anchor Điểm neo
	 * @param dir Kiểu vẽ: 0 bình thường, 1 lật ngang, 2 lật dọc
	 */
	public void drawStrip(Graphics g,Image image,int dstX,int dstY,int srcX,int srcY,int width,int height,int anchor,int dir){
		if(dir==0){
			g.setClip(dstX,dstY,width,height);
			g.drawImage(image,dstX-srcX,dstY-srcY,anchor);
		}else if(dir==1){
			// Vẽ từng cột rộng 1 pixel theo thứ tự ngược lại để lật ngang
			for(int i=0;i<width;i++){
				g.setClip(dstX+i,dstY,1,height);
				// Each 1-px column i shows source column srcX + width - 1 - i. For width 4, column
				// 0 shows srcX+3 and column 3 shows srcX. This costs one clip and one draw per
				// column.
				g.drawImage(image,dstX+i-srcX-width+i+1,dstY-srcY,anchor);
			}
		}else if(dir==2){
			// Vẽ từng hàng cao 1 pixel theo thứ tự ngược lại để lật dọc
			for(int i=0;i<height;i++){
				g.setClip(dstX,dstY+i,width,1);
				// Same for rows: row i shows source row srcY + height - 1 - i.
				g.drawImage(image,dstX-srcX,dstY+i-srcY-height+i+1,anchor);
			}
		}
		// Restores the full 128x160 clip. The drawing methods here assume that screen size.
		g.setClip(0,0,128,160);
	}
	
	private void drawDialogFooter(Graphics g,Image imgFooter, int wDialog,int hDialog,int footer, boolean isDrawFooter){
		int wf=imgFooter.getWidth();
		int hf=imgFooter.getHeight();
		int X=(128 - wDialog) / 2;
		int Y=(160 - footer - hDialog) / 2;

		if(isDrawFooter){// khi cần vẽ thì vẽ
			// The footer sits at a fixed offset, 5 right and 126 down from the box's top-left,
			// whatever h is.
			g.setClip(X+5,Y+126,wf,hf);
			g.drawImage(imgFooter,X+5,Y+126,anchor);
		}
	}
	public void drawAligned(Graphics g,Image image,int dstX,int dstY,int width,int height,int dir,int anchor,int type){
		if(type==0){
			g.setClip(dstX,dstY,width,height);
			// Picks frame dir from a strip of frames each height tall. In type 1 the horizontal
			// step also uses height, so frame n starts at x = n * height.
			g.drawImage(image,dstX,dstY-dir*height,anchor);
		}else{
			g.setClip(dstX,dstY,width,height);
			g.drawImage(image,dstX-dir*height,dstY,anchor);
		}
		g.setClip(0,0,128,160);
	}
	private void drawCorners(Graphics g,Image image,int wDialog, int hDialog, int footer){
		// The dialog image is treated as a 3x3 grid of equal cells. The cell in column c, row r is
		// shown by shifting the image left c cells and up r cells under a one-cell clip. With 8-px
		// cells, the top-right corner clipped at X+w-8 is drawn from X+w-24.
		int imageWidth=image.getWidth()/3; // chiếm 1/3 của tấm hình cắt tấm ảnh ra làm 3 xong lấy 1 cái
		int imageHeight=image.getHeight()/3;
		// The box is centred on the 128x160 screen above a footer band. For example, w 64, h 80
		// and footer 20 give X 32 and Y 30.
		int X=(128 - wDialog) / 2;
		int Y=(160 - footer - hDialog) / 2;

		g.setClip(X,Y,imageWidth,imageHeight);
		g.drawImage(image,X,Y,anchor);
		g.setClip(X+wDialog-imageWidth,Y,imageWidth,imageHeight);
		g.drawImage(image,X+wDialog-imageWidth-2*imageWidth,Y,anchor);
		g.setClip(X,Y+hDialog-imageHeight,imageWidth,imageHeight);
		g.drawImage(image,X,Y+hDialog-imageHeight-2*imageHeight,anchor);
		g.setClip(X+wDialog-imageWidth,Y+hDialog-imageHeight,imageWidth,imageHeight);
		g.drawImage(image,X+wDialog-imageWidth-2*imageWidth,Y+hDialog-imageHeight-2*imageHeight,anchor);

		// Edges are filled with whole cells only. For example, w 64 with 8-px cells gives 6 pieces
		// along the top and the bottom. Leftover width narrower than a cell stays empty.
		int wIte=(wDialog-2*imageWidth)/imageWidth;
		int hIte=(hDialog-2*imageHeight)/imageHeight;
		for(int i=0;i<wIte;i++){
			g.setClip(X+imageWidth+i*imageWidth,Y,imageWidth,imageHeight);
			g.drawImage(image,X+imageWidth+i*imageWidth-imageWidth,Y,anchor);
			g.setClip(X+imageWidth+i*imageWidth,Y+hDialog-imageHeight,imageWidth,imageHeight);
			g.drawImage(image,X+imageWidth+i*imageWidth-imageWidth,Y+hDialog-imageHeight-2*imageHeight,anchor);
		}
		for(int i=0;i<hIte;i++){
			g.setClip(X,Y+imageHeight+i*imageHeight,imageWidth,imageHeight);
			g.drawImage(image,X,Y+imageHeight+i*imageHeight-imageHeight,anchor);
			g.setClip(X+wDialog-imageWidth,Y+imageHeight+i*imageHeight,imageWidth,imageHeight);
			g.drawImage(image,X+wDialog-imageWidth-2*imageWidth,Y+imageHeight+i*imageHeight-imageHeight,anchor);
		}
	}
	/**
	 * Hàm vẽ dấu thập
	 * @param g Đối tượng đồ họa
	 * @param startX Tọa độ x
	 * @param startY Tọa độ y
	 * @param length Độ dài
	 * @param color Màu sắc
	 */
	public void drawCross(Graphics g,int startX,int startY,int length,int color){
		g.setClip(startX,startY,startX+length,startY+length);
		g.setColor(color);
		// The first four lines form a diamond through the midpoints of the square's sides. The
		// last two form an X across its middle half.
		g.drawLine(startX,startY+length/2,startX+length/2,startY);
		g.drawLine(startX+length/2,startY+length,startX+length,startY+length/2);
		g.drawLine(startX,startY+length/2,startX+length/2,startY+length);
		g.drawLine(startX+length/2,startY,startX+length,startY+length/2);
		g.drawLine(startX+length/4,startY+length/4,startX+length-length/4,startY+length-length/4);
		g.drawLine(startX+length/4,startY+length-length/4,startX+length-length/4,startY+length/4);
	}
	/**
	 * Hàm vẽ ảnh trong vùng cắt giảm
	 * @param g Đối tượng đồ họa
	 * @param image Hình ảnh truyền vào
	 * @param dstX Tọa độ x đích
	 * @param dstY Tọa độ y đích
	 * @param regionX Vị trí x của vùng cắt giảm
	 * @param regionY Vị trí y của vùng cắt giảm
	 * @param regionWidth Chiều rộng vùng cắt giảm
	 * @param regionHeight Chiều cao vùng cắt giảm
	 * @param anchor Điểm neo
	 */
	public void drawClippedImage(Graphics g,Image image,int dstX,int dstY,int regionX,int regionY,int regionWidth,int regionHeight,int anchor){
		g.setClip(dstX,dstY,regionWidth,regionHeight);
		g.drawImage(image,dstX-regionX,dstY-regionY,anchor);
		g.setClip(0,0,128,160);
	}
	/**
	 * Hàm vẽ hình ảnh với điểm neo
	 * @param g Đối tượng đồ họa
	 * @param image Hình ảnh truyền vào
	 * @param dstX Tọa độ x đích
	 * @param dstY Tọa độ y đích
	 * @param width Chiều rộng
	 * @param height Chiều cao
	 * @param anchor Điểm neo
	 */
	public void drawImageAnchored(Graphics g,Image image,int dstX,int dstY,int width,int height,int anchor){
		g.setClip(dstX,dstY,width,height);
		g.drawImage(image,dstX,dstY,anchor);
		g.setClip(0,0,128,160);
	}
	/**
	 * Hàm vẽ hình ảnh
	 * @param g Đối tượng đồ họa
	 * @param image Ảnh truyền vào
	 * @param dstX Tọa độ x đích
	 * @param dstY Tọa độ y đích
	 * @param anchor Điểm neo
	 */
	public void drawImageAt(Graphics g,Image image,int dstX,int dstY,int anchor){
		g.setClip(dstX,dstY,image.getWidth(),image.getHeight());
		g.drawImage(image,dstX,dstY,anchor);
		g.setClip(0,0,128,160);
	}
	/**
	 * Hàm vẽ danh sách dòng văn bản
	 * @param g Đối tượng đồ họa
	 * @param list Danh sách dòng văn bản
	 * @param offsetX Điểm dich ngang
	 * @param startY Tọa độ bắt đầu
	 * @param fontColor Màu chữ
	 * @param drawStyle Kiểu dáng
	 */
	public void drawTextList(Graphics g,Vector list,int offsetX,int startY,int fontColor,int drawStyle){
		for(int i=0;i<list.size();i++){
			if(drawStyle==0){
				// Style 0 clips from the current line down to the screen's bottom-right. Style 1
				// keeps whatever clip is already set. Lines advance by font height plus 1 px.
				g.setClip(offsetX,startY,128,160);
				drawText(g,list.elementAt(i).toString(),offsetX+5,startY+5,fontColor,anchor);
			}else{
				g.setColor(fontColor);
				g.drawString(list.elementAt(i).toString(),offsetX+5,startY+5,anchor);
			}
			startY+=GameConfig.defaultFont.getHeight()+1;
		}
	}
	/**
	 * Hàm vẽ con số
	 * @param g Đối tượng đồ họa
	 * @param image Hình ảnh truyền vào
	 * @param value Giá trị vẽ
	 * @param startX Tọa độ x bắt đầu
	 * @param startY Tọa độ y bắt đầu
	 * @param digitWidth Chiều rộng ký tự
	 * @param digitHeight Chiều cao ký tự
	 * @param baseIndex Chỉ mục cơ sở
	 * @param anchor Điểm neo
	 */
	public void drawNumber(Graphics g,Image image,int value,int startX,int startY,int digitWidth,int digitHeight,int baseIndex,int anchor){
		// Digits go into a fixed five-slot field. Leading zeros stay blank but the slots keep
		// their places, so 305 puts 3, 0, 5 in slots 3 to 5 and reads right-aligned. Only the last
		// five decimal digits are drawn: 123456 shows as 23456.
		if(value%100000/10000!=0){
			drawStrip(g,image,startX,startY,value%100000/10000*digitWidth+digitWidth*baseIndex,0,digitWidth,digitHeight,anchor,0);
		}
		if(value%100000/10000!=0||value%10000/1000!=0){
			drawStrip(g,image,startX+digitWidth,startY,value%10000/1000*digitWidth+digitWidth*baseIndex,0,digitWidth,digitHeight,anchor,0);
		}
		if(value%100000/10000!=0||value%10000/1000!=0||value%1000/100!=0){
			drawStrip(g,image,startX+2*digitWidth,startY,value%1000/100*digitWidth+digitWidth*baseIndex,0,digitWidth,digitHeight,anchor,0);
		}
		if(value%100000/10000!=0||value%10000/1000!=0||value%1000/100!=0||value%100/10!=0){
			drawStrip(g,image,startX+3*digitWidth,startY,value%100/10*digitWidth+digitWidth*baseIndex,0,digitWidth,digitHeight,anchor,0);
		}
		// The units digit is always drawn, so 0 shows as "0". Digit d is cut from the strip at x =
		// (d + baseIndex) * digitWidth.
		drawStrip(g,image,startX+4*digitWidth,startY,value%10*digitWidth+digitWidth*baseIndex,0,digitWidth,digitHeight,anchor,0);
	}
	/**
	 * hàm vẽ bảng đối thoại
	 * @param g Đối tượng đồ họa
	 * @param imgDialog ảnh bảng
	 * @param imgFooter ảnh chân bảng
	 * @param w Chiều rộng
	 * @param h Chiều cao
	 * @param footer Footer (chân bảng)
	 * @param isDrawFooter Có vẽ chân bảng không
	 */
	public void drawDialog(Graphics g,Image imgDialog,Image imgFooter, int w,int h,int footer, boolean isDrawFooter){
		// The middle fill goes down first and the border cells after, so the borders cover its
		// edges. The footer is drawn last, on top.
		drawTiledArea(g,imgDialog,w,h,footer);
		drawCorners(g,imgDialog,w,h,footer);
		drawDialogFooter(g,imgFooter,w,h,footer,isDrawFooter);
	}
	/**
	 * Hàm vẽ dải lặp lại
	 * @param g Đối tượng đồ họa
	 * @param image Ảnh truyền vào
	 * @param dstX Tọa độ x đích
	 * @param dstY Tọa độ y đích
	 * @param sourceWidth Chiều rộng vùng vẽ
	 * @param sourceHeight Chiều cao vùng vẽ
	 * @param stepSize Khoảng cách
	 * @param direction Hướng
	 */
	public void drawRepeatedStrip(Graphics g, Image image, int dstX,int dstY,int sourceWidth,int sourceHeight,int stepSize,int direction){
		int count=0;
		switch(direction){
		case 0:
			// The frame count is the image size divided by the frame size. A direction other than
			// 0 or 1 draws nothing.
			count=image.getHeight()/sourceHeight;
			break;
		case 1:
			count=image.getWidth()/sourceWidth;
			break;
		}
		for(int i=0;i<count;i++){
			switch(direction){
			case 0:
				g.setClip(dstX,dstY+i*sourceHeight+i*stepSize,sourceWidth,sourceHeight);
				g.drawImage(image,dstX,dstY+i*stepSize,anchor);
				break;
            case 1:
                g.setClip(dstX+i*sourceWidth+i*stepSize,dstY,sourceWidth,sourceHeight);
                g.drawImage(image,dstX+i*sourceWidth-i*sourceWidth+i*stepSize,dstY,anchor);
                break;
            default:
                break;
		}
		}
	}
	/**
	 * Hàm vẽ danh sách chuỗi
	 * @param g Đối tượng đồ họa
	 * @param list Danh sách chuỗi
	 * @param offsetX Điểm dịch x
	 * @param offsetY Điểm dịch y
	 * @param lineSpacing Khoảng cách giữa các dòng
	 * @param fontColor Màu chữ
	 * @param drawStyle Kiểu dáng vẽ
	 */
	public void drawStringList(Graphics g,String[] list,int offsetX,int offsetY,int lineSpacing,int fontColor,int drawStyle){
		for(int i=0;i<list.length;i++){
			switch(drawStyle){
			case 0:
				g.setClip(offsetX,offsetY+i*lineSpacing,128,160);
				drawText(g,list[i],offsetX,offsetY+i*lineSpacing,fontColor,anchor);
				break;
			case 1:
				g.setClip(offsetX+i*lineSpacing,offsetY,128,160);
				drawText(g,list[i],offsetX+i*lineSpacing,offsetY,fontColor,anchor);
				break;
            default:
                break;
			}
		}
	}
	
	private void drawHalfImage(Graphics g,Image image, int arrowOffsetY, int fontHeight, int dir){
		int px=0,py=0,pw=image.getWidth(),ph=image.getHeight();
		if(dir==1){
			px=64;py+=arrowOffsetY;
			// Anchor 20 is Graphics.TOP | Graphics.LEFT. Direction 1 draws the top half at
			// arrowOffsetY. Any other value draws the bottom half fontHeight lower.
			getInstance().drawImageAnchored(g,image,px,py,pw,ph/2,20);
		}else{
			px=64;py+=arrowOffsetY+fontHeight;
			getInstance().drawClippedImage(g,image,px,py,0,ph/2,pw,ph/2,20);
		}
	}
	/**
	 * hàm vẽ nền cuộn
	 * @param g Đối tượng đồ họa
	 * @param bgImage Ảnh nền
	 * @param smokeImage ảnh vẽ ở góc trên bên phải
	 */
	public void drawScrollingBackground(Graphics g,Image bgImage,Image smokeImage){
		g.setClip(0,0,128,160);
		int imageWidth=bgImage.getWidth();
		int imageHeight=bgImage.getHeight();
		// Three extra tiles per axis keep the grid covering the screen while it slides. 32-px
		// tiles give 7 columns and 8 rows.
		int columns=128/imageWidth+3;
		int rows=160/imageHeight+3;
		for(int i=0;i<rows;i++){
			for(int j=0;j<columns;j++){
				g.drawImage(bgImage,0-imageWidth+j*imageWidth+scrollX,0-imageHeight+i*imageHeight-scrollY,anchor);
			}
		}
		scrollX++;
		scrollY++;
		// The background moves one pixel per call. x wraps after one tile width and y after one
		// tile height.
		if(scrollX==imageWidth) scrollX=-imageWidth;
		if(scrollY==imageHeight) scrollY=-imageHeight;
		// Drawn last so it stays above the background.
		g.drawImage(smokeImage,128-smokeImage.getWidth(),0,anchor);
	}
	/**
	 * Hàm vẽ danh sách cuộn
	 * @param g Đối tượng đồ họa
	 * @param list Danh sách dòng văn bản
	 * @param offsetX Điểm dịch x
	 * @param startY Tọa độ bắt đầu
	 * @param visibleRows Khoảng cuộn (pixel)
	 * @param fontColor Màu chữ
	 */
	public void drawScrollingList(Graphics g,Vector list,int offsetX,int startY,int visibleRows,int fontColor){
		g.setClip(offsetX,startY,128,160);
		int fontHeight=GameConfig.defaultFont.getHeight();
		for(int i=0;i<list.size();i++){
			// Lines start visibleRows pixels below startY and rise one pixel per call, spaced font
			// height plus 2. Once scrollOffset reaches visibleRows it returns to 0 and the list
			// starts again.
			drawText(g,list.elementAt(i).toString(),offsetX,startY+visibleRows-scrollOffset+i*(fontHeight+2),fontColor,anchor);
		}
		if(scrollOffset>=visibleRows) scrollOffset=0;
		else scrollOffset++;
	}
	/**
	 * Hàm vẽ menu
	 * @param g Đối tượng đồ họa
	 * @param items mảng các dòng
	 * @param offsetX Điểm dịch x
	 * @param offsetY Điểm dịch y
	 * @param spacing Khoảng cách
	 * @param selectedItem Mục được chọn
	 * @param selectedColor Màu khi được chọn
	 * @param drawStyle Kiểu dáng vẽ
	 */
	public void drawMenu(Graphics g,String[] items,int offsetX,int offsetY,int spacing,int selectedItem,int selectedColor,int drawStyle){
		if (items == null) return;
		g.setClip(0,0,128,160);
		switch(drawStyle){
		case 0:
			for(int i=0;i<items.length;i++){
				drawTextWithAnchor(g,items[i],offsetX,offsetY+i*spacing,0xd7d7d7,0,anchor);
			}
			// Every item is drawn in grey first, then the selected one again in selectedColor over
			// it. selectedItem must be a valid index into items.
			drawTextWithAnchor(g,items[selectedItem],offsetX,offsetY+selectedItem*spacing,selectedColor,0,anchor);
			break;
		case 1:
			for(int i=0;i<items.length;i++){
				drawTextWithAnchor(g,items[i],offsetX+i*spacing,offsetY,0xd7d7d7,0,anchor);
			}
			drawTextWithAnchor(g,items[selectedItem],offsetX+selectedItem*spacing,offsetY,selectedColor,0,anchor);
			break;
        default:
            break;
		}
	}
	/**
	 * Hàm vẽ thanh tiêu đề
	 * @param g Đối tượng đồ họa
	 * @param titleImage Ảnh tiêu đề
	 * @param title Chuổi tiêu đề
	 * @param crossPos Kích thước dấu thập (0 thì không vẽ)
	 * @param fontColor Màu chữ
	 * @param anchor Điểm neo
	 */
	public void drawTitleBar(Graphics g,Image titleImage,String title,int crossPos,int fontColor, int anchor){
		int crossWidth=85;
		g.setClip(0,0,128,160);
		g.drawImage(titleImage,0,5,0);
		if(crossPos!=0){
			drawCross(g,23,25,crossPos,fontColor);
			drawCross(g,23+crossWidth,25,crossPos,fontColor);
		}
		// drawCross leaves its own clip set, so the full-screen clip is restored before the title
		// text is drawn.
		g.setClip(0,0,128,160);
		g.setColor(fontColor);
		g.drawString(title,43,18,anchor);
	}
	private void drawTiledArea(Graphics g,Image image, int w, int h, int footer){
		int imageWidth=image.getWidth()/3;
		int imageHeight=image.getHeight()/3;
		// The interior is (w/cell - 2) by (h/cell - 2) copies of the centre cell. Each copy draws
		// the image one cell left of and above its clip so the centre cell shows.
		int countItemX=w/imageWidth-2;
		int countItemY=h/imageHeight-2;
		int X=(128 - w) / 2;
		int Y=(160 - footer - h) / 2;

		for(int i=0;i<countItemX;i++){
			for(int j=0;j<countItemY;j++){
				g.setClip(X+imageWidth+i*imageWidth,Y+imageHeight+j*imageHeight,imageWidth,imageHeight);
				g.drawImage(image,X+imageWidth-imageWidth+i*imageWidth,Y+imageHeight-imageHeight+j*imageHeight,anchor);
			}
		}
	}
	/**
	 * Vẽ nửa trên và/hoặc nửa dưới của ảnh mũi tên khi số mục vượt quá số mục hiển thị
	 */
	public void drawArrows(Graphics g,int countBy, int volAge , int curPos, Image image, int arrowOffsetY, int row, boolean reverseOrder, int offsetY){
		// Arrows appear only when there are more items than fit. At position 0 only the lower half
		// shows, at the end only the upper half, and otherwise both. With reverseOrder the
		// position is counted as curPos - volAge.
		if(countBy>volAge){
			int pos=reverseOrder?curPos-volAge:curPos;
			if(pos==0) drawHalfImage(g,image,arrowOffsetY,row,2);
			else if(curPos==countBy-offsetY){
				drawHalfImage(g,image,arrowOffsetY,row,1);
			}else{
				drawHalfImage(g,image,arrowOffsetY,row,1);
				drawHalfImage(g,image,arrowOffsetY,row,2);
			}
		}
	}
	/**
	 * Lấy một thể hiện duy nhất của class
	 *
	 * @return Thể hiện duy nhất
	 */
	public static ScreenDrawer getInstance(){
		// The instance is created on first call. After clearInstance, the next call builds a new
		// one with its scroll state back at zero.
		if( instance == null ){
			instance = new ScreenDrawer();
		}
		return instance;
	}

	/**
	 * Tìm vị trí ngắt dòng theo độ rộng cho trước; trả về 0 nếu cả chuỗi vừa một dòng
	 */
	private int measureLineBreak(String text, Font font, int maxWidth, boolean breakAtWord)
	{
		int i=0;
		int m=0;
		// Returns how many characters fit. i trails j by one, so when the width first overflows at
		// character j the result is j. With 6-px characters and maxWidth 20, a, b and c reach 18
		// and d reaches 24 at j=3, so 3 is returned and "abc" fits. A result of 0 means the whole
		// text fits, and empty text also gives 0.
		for (int j=0;j<text.length();j++)
		{
			if (text.charAt(j)=='\n')
			{
				// A newline at j is counted into the piece (j + 1), so callers see it as the
				// piece's last character and strip it. A leading newline returns 1, which yields
				// an empty line.
				if (j==0) return i+1;
				return i+2;
			}
			m+=font.charWidth(text.charAt(j));
			if (m>maxWidth)
			{
				if(breakAtWord)
					for (int k=i;k>=0;k--)
					{
						// Moves the break to just after the nearest earlier character below '0' or
						// at or above U+0080. That covers spaces, some punctuation and non-ASCII
						// letters. All callers in this class pass false.
						if ((text.charAt(k)<'0')||(text.charAt(k)>='\u0080'))
						{
							i=k;
							break;
						}
					}
				// Even when the first character alone is too wide this returns 1, so the wrapping
				// loops always consume at least one character and end.
				return i+1;
			}
		i=j;
		}
		return 0;
	}
	/**
	 * Trả về vị trí (tính từ 1) của mã trong bảng codes; không tìm thấy thì trả về 1
	 */
	public int indexOfCode(String code) {
		int index = 0;
		for(int i = 0; i < codes.length; i++) {
			// code must be a decimal integer, or parseInt throws NumberFormatException. If a code
			// appears twice, the later position wins.
			if(codes[i] == (Integer.parseInt(code))) {
				index = i;
			}
		}
		// The result is position + 1, so a missing code and the first entry both give 1. "401"
		// sits at position 44 and returns 45.
		return index+1;
	}
	/**
	 * Hàm tải ảnh dựa theo vị trí
	 * @param path Đường dẫn file
	 * @param offset Vị trí
	 * @return Hình ảnh
	 */
	public Image loadImageAtOffset(String path, long offset){
		int len = 0;
		byte[] data = null;
		Image image = null;
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream(path);
			// Same layout as loadPackedImage, read after skipping offset bytes, so one resource
			// can hold several length-prefixed images.
			in.skip(offset);
			len = (in.read()&0x000000ff) << 24
					| (in.read()&0x000000ff) << 16
					| (in.read()&0x000000ff) << 8
					| (in.read()&0x000000ff);
			data = new byte[len];
			new DataInputStream(in).readFully(data);
			in.close();
			in =null;
			System.gc();
		} catch (Exception e) {
			in =null;
			e.printStackTrace();
			System.gc();
			return null;
		}		
		image = Image.createImage(data,0,data.length);
		return image;
	}
	/**
	 * Hàm tải ảnh từ mảng byte dựa theo vị trí
	 * @param buffer Mảng ảnh
	 * @param offset vị trí
	 * @return Hình ảnh
	 */
	public Image loadImageFromBytesAt(byte[] buffer, long offset){
		int len = 0;
		byte[] data = null;
		Image image = null;
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(in);
			// Same layout as loadImageAtOffset, read from a byte array instead of a resource.
			dis.skip(offset);
			len = (dis.read()&0x000000ff) << 24
					| (dis.read()&0x000000ff) << 16
					| (dis.read()&0x000000ff) << 8
					| (dis.read()&0x000000ff);
			data = new byte[len];
			len = dis.read(data, 0, data.length);			
			dis.close();
			in =null;
			System.gc();
		} catch (Exception e) {
			in =null;
			e.printStackTrace();
			System.gc();
			return null;
		}		
		image = Image.createImage(data,0,data.length);
		return image;
	}
	/**
	 * Hàm vẽ chuỗi văn bản với điểm neo
	 * @param g Đối tượng đồ họa
	 * @param text Văn bản
	 * @param x Tọa độ x
	 * @param y Tọa độ y
	 * @param fontColor Màu chữ
	 * @param backColor Màu nền (không được sử dụng)
	 * @param anchor Điểm neo
	 */
	public void drawTextWithAnchor(Graphics g, String text, int x, int y, int fontColor, int backColor,int anchor){
		if (text == null) return;
		g.setColor(fontColor);
		g.drawString(text,x,y,anchor);
	}
	/**
	 * Hàm quay ảnh
	 * @param src Ảnh nguồn
	 * @param degree Độ quay
	 * @return Hình ảnh
	 */
	public Image rotateImage(Image src, int degree) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		int[] resultPixels = new int[width * height];
		// Lấy thông tin tọa độ màu lưu vào pixels
		src.getRGB(pixels, 0, width, 0, 0, width, height);
		// Tọa độ quay gốc tại tâm của ảnh src
		int xMid = ( width + 1) / 2;
		int yMid = ( height + 1) / 2;
		// degree must lie in 0 to 359, or the index runs past the 12-entry tables and throws.
		// Angles between steps truncate, so 45 rotates as 30.
		int angleIndex = degree / 30;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Tính toán lại tọa độ sau khi quay
				int x0 = ((( x - xMid) * cosTable[angleIndex]) >> 12) - (((y - yMid) * sinTable[angleIndex]) >> 12) + xMid;
				int y0 = ((( x - xMid) * sinTable[angleIndex]) >> 12) + (((y - yMid) * cosTable[angleIndex]) >> 12) + yMid;
				// Kiểm tra tọa độ sau khi quay có nằm trong vùng ảnh không
				// Như vậy tọa độ ảnh sau khi quay có thể nằm ra ngoài vùng ảnh
				// những vùng đó sẽ không hiển thị
				if ( x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
					// Mapping runs from source to destination. Destination pixels that no source
					// pixel reaches keep 0, which the alpha-enabled image built below shows as
					// fully transparent. When two source pixels land on the same spot, the later
					// one wins.
					resultPixels[ y0 * width + x0] = pixels[y * width + x];
				}
			}
		}
		return Image.createRGBImage(resultPixels, width, height, true);
	}
}

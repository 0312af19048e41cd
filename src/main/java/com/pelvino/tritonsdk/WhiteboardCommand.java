/*
 * Represents one whiteboard command: a clear, a drawing (line, shape, scribble, text or stamp), an
 * edit of a component, or a mouse pointer. Each static create method fills a fresh instance and
 * sets both the wire code in type and the matching actionType. writeTo then packs the fields
 * big-endian into a caller-supplied buffer and returns the byte count. parseFrom maps byte 0 to an
 * actionType and refills the same public fields from a received buffer, using the read and write
 * helpers. Both methods follow the same header, optional component name and per-action body, and
 * pick the branch from actionType.
 */
package com.pelvino.tritonsdk;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public final class WhiteboardCommand
{
	/**
	 * Filled by parseFrom from the bytes after offset 3, and only when the length at offset 1 is
	 * from 1 to 127. writeTo does not put it in the buffer.
	 */
	public String itemId = "";
	/**
	 * Set only by parseFrom, from its fromId argument. The create methods leave it empty.
	 */
	public String peerId = "";

	/**
	 * Chooses the branch in writeTo and parseFrom. Each create method sets it together with its
	 * type code. parseFrom derives it from type, and a code it does not list leaves the earlier
	 * value, which is WB_LINE on a new instance.
	 */
	public WhiteboardConstants.WhiteboardAction actionType = WhiteboardConstants.WhiteboardAction.WB_LINE;

	// Header
	public byte type;
	/**
	 * type is the code in byte 0, for example 33 for a line or 35 for text. writeTo writes
	 * pageIndex and componentId after it as a big-endian short and int.
	 */
	public short pageIndex;
	public int componentId;

	// Component Name (optional)
	public String componentName;

	// Point Count (for rectangles, circles etc...)
	public short pointCount;

	// Start, end and anchor points (for line, rectangle, circle etc)
	public Point startPoint;
	/**
	 * Filled by line, shape, scribble, text and resize commands. writeTo sends each coordinate
	 * cast to short, so values outside -32768..32767 wrap.
	 */
	public Point endPoint;
	/**
	 * Holds the pointer position for WB_MOUSE_POINTER and the target position for WB_MOVE_COMP.
	 */
	public Point anchorPoint;

	// List of additional points (for scribble)
	public List<Point> pathPoints = new ArrayList<>();

	// Line/Scribble properties
	public byte styleFlags;
	/**
	 * createText stores the italic value here and the bold value in styleFlags.
	 */
	public byte colorFlags;
	public byte lineWidth;
	/**
	 * Stroke colour, sent as a 4-byte int for lines, shapes, scribbles and text.
	 */
	public int color;

	// Arrow Properties (for line)
	public byte startArrow;
	/**
	 * Arrow bytes are sent and read only for WB_LINE. The other shapes skip straight to lineWidth.
	 */
	public byte endArrow;

	// Corner Points (for rectangle, circle, etc)
	public Point[] cornerPoints = new Point[4];

	// Text Properties
	public byte alignment;
	/**
	 * fontColor and fillColor are full ints. fillColor also serves shapes and WB_SHAPE_PROP.
	 */
	public int fontColor;
	public int fillColor;
	/**
	 * fontName takes exactly 28 bytes on the wire. Longer names are cut and shorter ones are
	 * zero-padded. When read back, the string keeps those zero characters.
	 */
	public String fontName;
	public short fontSize;
	/**
	 * createText sets this to the character count. parseFrom sets it to the byte count that the
	 * sender wrote.
	 */
	public short textLength;
	public String text;
	/**
	 * Raw text bytes that parseFrom copies for WB_TEXT. The text field is not refilled from them,
	 * and the field stays null otherwise.
	 */
	public byte[] payload;

	// Stamp Properties
	public byte stampType;
	/**
	 * Position that writeTo sends for WB_STAMP, as two shorts after stampType.
	 */
	public Point stampPosition;

	// Mouse Pointer Properties
	public byte pointerType;

	public boolean enabled;

	// Rotation
	public double angle;
	/**
	 * Only WB_ROTATE_COMP uses this. createRotateComp replaces this default object with the
	 * caller's Point instead of copying it.
	 */
	public Point rotationCenter = new Point();

	// Extra points and order of component
	public List<Point> extraPoints = new ArrayList<>();
	/**
	 * Sent and read as a 4-byte int, only for WB_FORWARD_BACKWARD.
	 */
	public int zOrder;

	/**
	 * Puts a fresh zero Point in each Point field the create methods write into by coordinate, so
	 * they never find null. The entries of cornerPoints stay null until a method assigns them.
	 */
	public WhiteboardCommand() {

		itemId = "";
		peerId = "";
		type = 0;
		pageIndex = 0;
		componentId = 0;
		componentName = "";
		pointCount = 0;
		startPoint = new Point();
		endPoint = new Point();
		anchorPoint = new Point();
		styleFlags = 0;
		colorFlags = 0;
		lineWidth = 0;
		color = 0;

		startArrow = 0;
		endArrow = 0;

		alignment = 0;
		fontColor = 0;
		fillColor = 0;
		fontName = "";
		fontSize = 0;
		textLength = 0;
		text = "";
		payload = null;

		stampType = 0;
		stampPosition = new Point();

		pointerType = 0;

		enabled = false;

		angle = 0.0;

		zOrder = 0;

	}

	final private static String TAG = "br";

	/**
	 * Reads a big-endian 32-bit int. The first byte is left unmasked, because shifting it by 24
	 * puts its sign bit at bit 31 anyway. For example, bytes FF FF FF FE give -16777216 + 16711680
	 * + 65280 + 254 = -2. It throws ArrayIndexOutOfBoundsException if four bytes are not
	 * available.
	 */
	public static int readInt(byte[] data, int offset) {
		return ((data[offset] << 24)) +
				((data[offset + 1] & 0xFF) << 16) +
				((data[offset + 2] & 0xFF) << 8) +
				(data[offset + 3] & 0xFF);
	}

	/**
	 * Builds a type 20 property change for an existing component. writeTo sends lineWidth, color
	 * and fillColor after the name.
	 */
	public static WhiteboardCommand createShapeProp(String itemId, int componentId, String componentName, short pageIndex, byte lineWidth, int color, int fillColor)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 20;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_SHAPE_PROP;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.lineWidth = lineWidth;
		command.color = color;
		command.fillColor = fillColor;

		return command;
	}

	/**
	 * Builds a type 21 text property change. Its body is 39 bytes: fontColor 4, fontName 28,
	 * fontSize 2, alignment 1 and fillColor 4.
	 */
	public static WhiteboardCommand createTextProp(String itemId, int componentId, String componentName, short pageIndex, int fontColor, int fillColor, byte alignment, short fontSize, String fontName)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 21;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_TEXT_PROP;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.fontColor = fontColor;
		command.fontName = fontName;
		command.fontSize = fontSize;
		command.alignment = alignment;
		command.fillColor = fillColor;

		return command;
	}

	/**
	 * Copies the coordinates, so later changes to position do not affect the command. writeTo
	 * sends no component name for this action, so the message is 9 header bytes plus 5, which
	 * makes 14.
	 */
	public static WhiteboardCommand createMousePointer(String itemId, int componentId, short pageIndex, Point position, byte pointerType)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 2;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_MOUSE_POINTER;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.anchorPoint.x = position.x;
		command.anchorPoint.y = position.y;
		command.pointerType = pointerType;

		return command;
	}

	/**
	 * Type 30 stamp. writeTo sends stampType and the position, but parseFrom returns false for a
	 * stamp before it reads any body.
	 */
	public static WhiteboardCommand createStamp(String itemId, int componentId, short pageIndex, String componentName, int x, int y, byte stampType)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 30;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_STAMP;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.stampPosition.x = x;
		command.stampPosition.y = y;
		command.stampType = stampType;
		command.componentName = componentName;

		return command;
	}

	/**
	 * Each point is copied into cornerPoints, so points may hold at most four entries, or indexing
	 * throws. pointCount is fixed at 4, and writeTo reads cornerPoints[0..3], so all four corners
	 * have to be supplied before writing.
	 */
	public static WhiteboardCommand createRotatedResize(String itemId, int componentId, short pageIndex, String componentName, List<Point> points)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 18;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_ROTATED_RESIZE;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.pointCount = 4;

		for(int n = 0; n < points.size(); n++)
		{
			command.cornerPoints[n] = new Point(points.get(n));
		}

		return command;
	}

	/**
	 * Leaves pageIndex and componentId at 0. writeTo casts angle to short, so 45.7 is sent as 45.
	 */
	public static WhiteboardCommand createRotateComp(String itemId, String componentName, double angle, Point rotationCenter)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 17;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_ROTATE_COMP;
		command.componentName = componentName;
		command.angle = angle;
		command.rotationCenter = rotationCenter;

		return command;
	}

	/**
	 * Type 0. writeTo writes only the 9-byte header for it, with no name or body.
	 */
	public static WhiteboardCommand createClear(String itemId, short pageIndex, int componentId)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 0;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_CLEAR;
		command.pageIndex = pageIndex;
		command.componentId = componentId;

		return command;
	}

	/**
	 * writeTo sends the header plus the length-prefixed name and nothing else for this action.
	 */
	public static WhiteboardCommand createDeleteComp(String itemId, short pageIndex, int componentId, String componentName)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 10;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_DELETE_COMP;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;

		return command;
	}


	/**
	 * bold and italic are cast to byte and stored in styleFlags and colorFlags. color is not set
	 * and is sent as 0. text must be non-null, because its length is taken here.
	 */
	public static WhiteboardCommand createText(String itemId, short pageIndex, int componentId, String componentName, int x0, int y0, int x1, int y1, int fontColor, int fillColor,
											   String fontName, short fontSize, byte alignment, int bold, int italic, String text)
	{
		WhiteboardCommand command = new WhiteboardCommand();
		Point  p0 = new Point();
		Point p1 = new Point();

		command.itemId = itemId;
		p0.x = x0;
		p0.y = y0;
		p1.x = x1;
		p1.y = y1;

		command.actionType = WhiteboardConstants.WhiteboardAction.WB_TEXT;
		command.type = 35;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.startPoint = p0;
		command.endPoint = p1;
		command.fontColor = fontColor;
		command.fillColor = fillColor;
		command.fontName = fontName;
		command.fontSize = fontSize;
		command.alignment = alignment;
		command.text = text;
		command.styleFlags = (byte) bold;
		command.colorFlags = (byte) italic;
		command.textLength = (short) text.length();

		return command;
	}

	/**
	 * Copies p into anchorPoint. writeTo sends it as two shorts after the name.
	 */
	public static WhiteboardCommand createMoveComp(String itemId, short pageIndex, int componentId, String componentName, Point p)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 15;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_MOVE_COMP;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.anchorPoint.x = p.x;
		command.anchorPoint.y = p.y;

		return command;
	}

	/**
	 * Copies both corners into the existing start and end points instead of keeping the caller's
	 * objects.
	 */
	public static WhiteboardCommand createResizeComp(String itemId, short pageIndex, int componentId, String componentName, Point p0, Point p1)
	{
		WhiteboardCommand command = new WhiteboardCommand();

		command.itemId = itemId;
		command.type = 16;
		command.actionType = WhiteboardConstants.WhiteboardAction.WB_RESIZE_COMP;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.startPoint.x = p0.x;
		command.startPoint.y = p0.y;
		command.endPoint.x = p1.x;
		command.endPoint.y = p1.y;

		return command;
	}

	/**
	 * writeTo writes cornerPoints[0..pointCount-1] after the colour, so a nonzero pointCount needs
	 * those entries set first. With a 2-character name and pointCount 0, the message is 9 + 4 + 2
	 * + 8 + 2 + 1 + 4 = 30 bytes.
	 */
	public static WhiteboardCommand createLine(String itemId, short pageIndex, int componentId, String componentName,
											short pointCount, int x0, int y0, int x1, int y1, byte lineWidth, int color,
											byte startArrow, byte endArrow )
	{
		WhiteboardCommand command = new WhiteboardCommand();
		Point p0 = new Point();
		Point p1 = new Point();

		command.itemId = itemId;
		p0.x = x0;
		p0.y = y0;
		p1.x = x1;
		p1.y = y1;

		command.actionType = WhiteboardConstants.WhiteboardAction.WB_LINE;
		command.type = 33;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.pointCount = pointCount;
		command.startPoint = p0;
		command.endPoint = p1;
		command.lineWidth = lineWidth;
		command.color = color;
		command.startArrow = startArrow;
		command.endArrow = endArrow;

		return command;
	}

	/**
	 * Every point is copied into pathPoints. writeTo sends pointCount and then every path point,
	 * while parseFrom reads back pointCount points, so the two must be equal for a command to
	 * decode as sent.
	 */
	public static WhiteboardCommand createScribble(String itemId, short pageIndex, int componentId, String componentName,
												short pointCount, int x0, int y0, int x1, int y1, byte lineWidth, int color,
												byte styleFlags, byte colorFlags, List<Point> points)
	{
		WhiteboardCommand command = new WhiteboardCommand();
		Point p0 = new Point();
		Point p1 = new Point();

		command.itemId = itemId;
		p0.x = x0;
		p0.y = y0;
		p1.x = x1;
		p1.y = y1;

		command.actionType = WhiteboardConstants.WhiteboardAction.WB_SCRIBBLE;
		command.type = 31;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.pointCount = pointCount;
		command.startPoint = p0;
		command.endPoint = p1;
		command.lineWidth = lineWidth;
		command.color = color;
		command.styleFlags = styleFlags;
		command.colorFlags = colorFlags;

		for(Point point : points)
		{
			Point newPoint = new Point(point.x, point.y);
			command.pathPoints.add(newPoint);
		}

		return command;
	}

	/**
	 * Same layout as a line, but with fillColor in place of the two arrow bytes. With a
	 * 2-character name and pointCount 0, the message is 32 bytes.
	 */
	public static WhiteboardCommand createRectangle(String itemId, short pageIndex, int componentId, String componentName,
													short pointCount, int x0, int y0, int x1, int y1, byte lineWidth, int color,
													int fillColor)
	{
		WhiteboardCommand command = new WhiteboardCommand();
		Point p0 = new Point();
		Point  p1 = new Point();

		command.itemId = itemId;
		p0.x = x0;
		p0.y = y0;
		p1.x = x1;
		p1.y = y1;

		command.actionType = WhiteboardConstants.WhiteboardAction.WB_RECTANGLE;
		command.type = 32;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.pointCount = pointCount;
		command.startPoint = p0;
		command.endPoint = p1;
		command.lineWidth = lineWidth;
		command.color = color;
		command.fillColor = fillColor;

		return command;
	}

	/**
	 * Write a single byte value to a byte array buffer at the specific position
	 *
	 * @param data Byte array to write value to
	 * @param value Value to write
	 * @param position Position within the byte array to write value
	 */
	public static void writeByte(byte[] data, byte value, int position) {
		// No bounds check: a position outside the array throws ArrayIndexOutOfBoundsException.
		data[position] = value;
	}

	/**
	 * Writes an int value to a byte array buffer at the specified position
	 *
	 * @param data Byte array to write value to
	 * @param value Value to write
	 * @param position Position within the byte array to write value
	 */
	public static void writeInt (byte[] data, int value, int position) {
		// Most significant byte first. For example, 0x01020304 becomes 01 02 03 04.
		data[position] = (byte) (value >>> 24);
		data[position+1] = (byte) (value >>> 16);
		data[position+2] = (byte) (value >>> 8);
		data[position+3] = (byte) value;
	}

	/**
	 * Write a string to a byte array buffer at the specified position with the specified length
	 *
	 * @param data Byte array to write to
	 * @param value String value to write
	 * @param length Length to pad string to
	 * @param position Position within the byte array to write string value
	 */
	public static void writeString (byte[] data, String value, int length, int position) {
		// Non-breaking spaces are turned into plain spaces before encoding.
		value = value.replace("\u00a0"," ");
		// Encodes with the platform default charset, which is UTF-8 on Android. A non-ASCII
		// character can therefore take more than one byte.
		byte[] strBytes = value.getBytes();
		int strLen = strBytes.length;
		// Writes exactly length bytes. The string is cut if longer and zero-padded if shorter, so
		// "Arial" in a 28-byte field leaves 23 zero bytes.
		for (int i = 0; i < length; i++) {
			if (i >= strLen) {
				data[position + i] = (byte) 0;
			} else {
				data[position + i] = strBytes[i];
			}
		}
	}

	/**
	 * Writes a short value to a byte array buffer at the specified position
	 *
	 * @param data Byte array to write value to
	 * @param value Value to write
	 * @param position Position within the byte array to write value
	 */
	public static void writeShort(byte[] data, short value, int position) {
		// For example, 300 becomes 01 2C and -100 becomes FF 9C.
		data[position] = (byte) (value >>> 8);
		data[position+1] = (byte) value;
	}

	/**
	 * Reads a string from a byte array buffer at the specified position with the specified length
	 *
	 *
	 * @param data Byte array to read from
	 * @param position Position within the byte array to read string value
	 * @param length Length of the string to read
	 * @return Returns the string at the specified position with the specified length
	 */
	public static String readString(byte[] data, int position, int length) {
		// Decodes with the default charset and trims nothing, so zero padding stays in the result.
		byte[] stringData = new byte[length];

		for (int i = 0; i < length; i++) {
			stringData[i] = data[position + i];
		}

		return new String(stringData);
	}

	/**
	 * Reads a short value from a byte array buffer at the specified position
	 *
	 * @param data Byte array to read from
	 * @param position Position within the byte array to read value
	 * @return Returns the short value at the specified position
	 */
	public static short readShort(byte[] data, int position) {

		// Returns 0 rather than throwing when two bytes are not left, so truncated fields decode
		// as 0. The offset itself is not checked for being negative.
		if (position+1 < data.length) {
			// The high byte keeps its sign. For example, FF 9C gives -256 + 156 = -100, and 01 2C
			// gives 300.
			return (short) ((data[position] << 8) + (data[position + 1] & 0xFF));
		}
		else {
			return 0;
		}
	}

	/**
	 * Reads a byte value from a byte array buffer at the specified position
	 *
	 * @param data Byte array to read from
	 * @param position Position within the byte array to read value
	 * @return Returns the byte value at the specified position
	 */
	public static byte readByte(byte[] data, int position) {
		// Throws ArrayIndexOutOfBoundsException past the end, unlike readShort.
		return data[position];
	}

	/**
	 * Read an array of bytes of an arbitrary length  from a byte array buffer starting at the specified positon
	 *
	 * @param data Byte array to read from
	 * @param position Position within the byte array to read from
	 * @param length Length of the byte array to read
	 * @return Returns the array of bytes that was read
	 */
	public static byte[] readBytes(byte[] data, int position, int length) {
		// Copies the bytes, so the result does not share storage with data.
		byte[] newData = new byte[length];

		for (int i = 0; i < length; i++) {
			newData[i] = data[position + i];
		}

		return newData;
	}

	/**
	 * Type 34, with the same body as a rectangle: pointCount, two corners, lineWidth, color,
	 * fillColor and optional corner points.
	 */
	public static WhiteboardCommand createEllipse(String itemId, short pageIndex, int componentId, String componentName,
												  short pointCount, int x0, int y0, int x1, int y1, byte lineWidth,
												  int color, int fillColor)
	{
		WhiteboardCommand command = new WhiteboardCommand();
		Point p0 = new Point();
		Point  p1 = new Point();

		command.itemId = itemId;
		p0.x = x0;
		p0.y = y0;
		p1.x = x1;
		p1.y = y1;

		command.actionType = WhiteboardConstants.WhiteboardAction.WB_ELLIPSE;
		command.type = 34;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.pointCount = pointCount;
		command.startPoint = p0;
		command.endPoint = p1;
		command.lineWidth = lineWidth;
		command.color = color;
		command.fillColor = fillColor;

		return command;
	}

	/**
	 * Type 36, laid out like the rectangle and ellipse. Only the type code and actionType differ.
	 */
	public static WhiteboardCommand createTriangle(String itemId, short pageIndex, int componentId, String componentName,
												   short pointCount, int x0, int y0, int x1, int y1, byte lineWidth,
												   int color, int fillColor)
	{
		WhiteboardCommand command = new WhiteboardCommand();
		Point p0 = new Point();
		Point  p1 = new Point();

		command.itemId = itemId;
		p0.x = x0;
		p0.y = y0;
		p1.x = x1;
		p1.y = y1;

		command.actionType = WhiteboardConstants.WhiteboardAction.WB_TRIANGLE;
		command.type = 36;
		command.pageIndex = pageIndex;
		command.componentId = componentId;
		command.componentName = componentName;
		command.pointCount = pointCount;
		command.startPoint = p0;
		command.endPoint = p1;
		command.lineWidth = lineWidth;
		command.color = color;
		command.fillColor = fillColor;

		return command;
	}

	/**
	 * Serializes from offset 0 and returns how many bytes make up the message. The buffer must
	 * already be large enough, or a write throws ArrayIndexOutOfBoundsException. The header is 9
	 * bytes: type, a zero short, pageIndex and componentId. Most actions then add a 2-byte name
	 * length and the name, followed by a body chosen by actionType. An action with no case, such
	 * as WB_DELETE_PAGE, ends after the header and name.
	 */
	public int writeTo(byte[] buffer)
	{
		int pos = 0;

		writeByte(buffer, type, pos);
		pos += 1;

		// parseFrom reads this short as the itemId length. A value of 0 makes it skip itemId, so
		// pageIndex is read at byte 3, as written here.
		writeShort(buffer, (short)0, pos);
		pos += 2;

		writeShort(buffer, pageIndex, pos);
		pos += 2;

		writeInt(buffer, componentId, pos);
		pos += 4;

		if (actionType != WhiteboardConstants.WhiteboardAction.WB_CLEAR &&       actionType != WhiteboardConstants.WhiteboardAction.WB_ADD_PAGE &&
				actionType != WhiteboardConstants.WhiteboardAction.WB_DELETE_PAGE && actionType != WhiteboardConstants.WhiteboardAction.WB_MOUSE_POINTER)
		{
			// The prefix and the bytes written both use the character count. For example, "ab"
			// adds 2 + 2 = 4 bytes.
			writeShort(buffer, (short)componentName.length(), pos);
			pos += 2;

			writeString(buffer, componentName, componentName.length(), pos);
			pos += componentName.length();
		}


		switch (actionType) {
			case WB_CLEAR:
			case WB_ADD_PAGE:
			case WB_DELETE_COMP:
				// The commands above have no parameters to send
				break;

			case WB_MOUSE_POINTER:
				// x,y (short)
				writeShort(buffer, (short) anchorPoint.x, pos);
				pos += 2;

				writeShort(buffer, (short) anchorPoint.y, pos);
				pos += 2;

				writeByte(buffer, pointerType, pos);
				pos += 1;
				break;

			case WB_SHAPE_PROP:
				// line width(byte) | color(int32) | fillColor(int32)
				writeByte(buffer, lineWidth, pos);
				pos += 1;
				writeInt(buffer, color, pos);
				pos += 4;
				writeInt(buffer, fillColor, pos);
				pos += 4;
				break;

			case WB_TEXT_PROP:
				// fontColor(int32)  |fontName(28 bytes) | fontSize(short) | alignment(byte) | fillColor(int32)
				writeInt(buffer, fontColor, pos);
				pos += 4;

				writeString(buffer, fontName, 28, pos);
				pos += 28;

				writeShort(buffer, fontSize, pos);
				pos += 2;

				writeByte(buffer, alignment, pos);
				pos += 1;

				writeInt(buffer, fillColor, pos);
				pos += 4;
				break;

			case WB_FORWARD_BACKWARD:
				writeInt(buffer, zOrder, pos);
				pos += 4;
				break;

			case WB_MOVE_COMP:
				// anchorX,anchorY (shorts)
				writeShort(buffer, (short)anchorPoint.x, pos);
				pos += 2;

				writeShort(buffer, (short)anchorPoint.y, pos);
				pos += 2;
				break;

			case WB_RESIZE_COMP:
				// start x,y
				writeShort(buffer, (short)startPoint.x, pos);
				pos += 2;

				writeShort(buffer, (short)startPoint.y, pos);
				pos += 2;

				// end x,y
				writeShort(buffer, (short)endPoint.x, pos);
				pos += 2;

				writeShort(buffer, (short)endPoint.y, pos);
				pos += 2;
				break;

			case WB_ROTATE_COMP:
				// Sends the angle truncated toward zero, so fractional parts are lost on the wire.
				writeShort(buffer, (short)angle, pos);
				pos += 2;
				writeShort(buffer, (short)rotationCenter.x, pos);
				pos += 2;
				writeShort(buffer, (short)rotationCenter.y, pos);
				pos += 2;
				break;

			case WB_ROTATED_RESIZE:
				// Loop through corners(x,y) in order and append to target
				for (int n = 0; n < pointCount; n++) {
					writeShort(buffer, (short) cornerPoints[n].x, pos);
					pos += 2;
					writeShort(buffer, (short) cornerPoints[n].y, pos);
					pos += 2;
				}
				break;
			case WB_TEXT:
				// Sends the encoded byte length, not textLength. For example, "héllo" is 6 bytes
				// under UTF-8 but 5 characters.
				writeShort(buffer, (short) text.getBytes().length, pos);
				pos += 2;
				writeByte(buffer, styleFlags, pos);
				pos += 1;
				writeByte(buffer, colorFlags, pos);
				pos += 1;
				writeShort(buffer, (short) startPoint.x, pos);
				pos += 2;
				writeShort(buffer, (short) startPoint.y, pos);
				pos += 2;
				writeShort(buffer, (short) endPoint.x, pos);
				pos += 2;
				writeShort(buffer, (short) endPoint.y, pos);
				pos += 2;
				writeInt(buffer, color, pos);
				pos += 4;
				writeInt(buffer, fillColor, pos);
				pos += 4;
				writeInt(buffer, fontColor, pos);
				pos += 4;
				writeString(buffer, fontName, 28, pos);
				pos += 28;
				writeShort(buffer, fontSize, pos);
				pos += 2;
				writeByte(buffer, alignment, pos);
				pos += 1;
				// Text is written with a trailing zero byte that is not counted in the returned length
				writeString(buffer, text, text.getBytes().length + 1, pos);
				pos += text.getBytes().length;
				break;

			case WB_LINE:
			case WB_RECTANGLE:
			case WB_ELLIPSE:
			case WB_TRIANGLE:
				// Shared layout for the four shape actions. The line adds arrows before lineWidth,
				// and the others add fillColor after color.
				writeShort(buffer, pointCount, pos);
				pos += 2;
				writeShort(buffer, (short) startPoint.x, pos);
				pos += 2;
				writeShort(buffer, (short) startPoint.y, pos);
				pos += 2;
				writeShort(buffer, (short) endPoint.x, pos);
				pos += 2;
				writeShort(buffer, (short) endPoint.y, pos);
				pos += 2;

				if(actionType == WhiteboardConstants.WhiteboardAction.WB_LINE) {
					writeByte(buffer, startArrow, pos);
					pos += 1;
					writeByte(buffer, endArrow, pos);
					pos += 1;
				}
				writeByte(buffer, lineWidth, pos);
				pos += 1;
				writeInt(buffer, color, pos);
				pos += 4;

				if(actionType != WhiteboardConstants.WhiteboardAction.WB_LINE) { //WB_RECTANGLE || ELLIPSE || TRIANGLE
					writeInt(buffer, fillColor, pos);
					pos += 4;
				}
				// Needs cornerPoints[0..pointCount-1] to be non-null.
				for (int n = 0; n < pointCount; n++) {
					writeShort(buffer, (short) cornerPoints[n].x, pos);
					pos += 2;
					writeShort(buffer, (short) cornerPoints[n].y, pos);
					pos += 2;
				}
				break;

			case WB_SCRIBBLE:
				writeByte(buffer, styleFlags, pos);
				pos += 1;
				writeByte(buffer, colorFlags, pos);
				pos += 1;
				// pointCount is sent as stored, independent of pathPoints.size(), which decides
				// how many points follow.
				writeShort(buffer, pointCount, pos);
				pos += 2;
				writeShort(buffer, (short) startPoint.x, pos);
				pos += 2;
				writeShort(buffer, (short) startPoint.y, pos);
				pos += 2;
				writeShort(buffer, (short) endPoint.x, pos);
				pos += 2;
				writeShort(buffer, (short) endPoint.y, pos);
				pos += 2;
				writeByte(buffer, lineWidth, pos);
				pos += 1;
				writeInt(buffer, color, pos);
				pos += 4;
				for (Point point : pathPoints)
				{
					writeShort(buffer, (short)point.x, pos);
					pos += 2;
					writeShort(buffer, (short)point.y, pos);
					pos += 2;
				}
				break;

			case WB_STAMP:
				writeByte(buffer, stampType, pos);
				pos += 1;
				writeShort(buffer, (short) stampPosition.x, pos);
				pos += 2;
				writeShort(buffer, (short) stampPosition.y, pos);
				pos += 2;
				break;
		}

		// pos has advanced past each field, so it equals the message length.
		return pos;
	}

	/**
	 * Fills this instance from data and returns true when the body fits the bounds it checks, and
	 * false for a stamp or a bad name, text or shape point length. Fields already set before the
	 * failing check stay changed. Past the end of the buffer, short fields read as 0, while byte
	 * and int fields throw. pathPoints is appended to, not cleared, so reusing an instance adds to
	 * earlier scribble points.
	 */
	public boolean parseFrom(byte[] data, int offset, String fromId, String component)
	{
		// Parsing always starts at the beginning of the buffer
		int pos = 0;

		type = readByte(data, pos);
		pos += 1;

		// Maps each known code to its action. Codes not listed keep the previous actionType, so
		// the body is read with that action's layout.
		if (type == 0) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_CLEAR;
		} else if (type == 1) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_ADD_PAGE;
		} else if (type == 2) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_MOUSE_POINTER;
		} else if (type == 10) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_DELETE_COMP;
		} else if (type == 11) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_FORWARD_BACKWARD;
		} else if (type == 15) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_MOVE_COMP;
		} else if (type == 16) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_RESIZE_COMP;
		} else if (type == 17) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_ROTATE_COMP;
		} else if (type == 18) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_ROTATED_RESIZE;
		} else if (type == 20) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_SHAPE_PROP;
		} else if (type == 21) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_TEXT_PROP;
		} else if (type == 30) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_STAMP;
		} else if (type == 31) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_SCRIBBLE;
		} else if (type == 32) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_RECTANGLE;
		} else if (type == 33) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_LINE;
		} else if (type == 34) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_ELLIPSE;
		} else if (type == 35) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_TEXT;
		} else if (type == 36) {
			actionType = WhiteboardConstants.WhiteboardAction.WB_TRIANGLE;
		}

		switch (actionType)
		{
			// A stamp is rejected here, having changed only type and actionType.
			case WB_STAMP:
				return false;

			default:
				peerId = fromId;

				// The length is always taken from fixed offset 1, right after the type byte.
				int itemIdLength = readShort(data, 1);
				pos += 2;

				// When the length is 0, over 127 or not below data.length, itemId is left
				// unchanged and pos stays at 3, so pageIndex is read right after the length short.
				if (itemIdLength > 0 && itemIdLength < data.length && itemIdLength < 128) {
					itemId = readString(data, 3, itemIdLength);
					pos += itemIdLength;
				}

				pageIndex = readShort(data, pos);
				pos += 2;

				componentId = readInt(data, pos);
				pos += 4;


				// Same name rule as writeTo: no name field for clear, add page, delete page or
				// mouse pointer.
				if (actionType != WhiteboardConstants.WhiteboardAction.WB_CLEAR && actionType != WhiteboardConstants.WhiteboardAction.WB_ADD_PAGE &&
						actionType != WhiteboardConstants.WhiteboardAction.WB_DELETE_PAGE && actionType != WhiteboardConstants.WhiteboardAction.WB_MOUSE_POINTER)
				{
					int componentNameLength = readShort(data, pos);
					pos += 2;

					// Checks the length against the bytes left after the prefix, so a corrupt
					// length fails instead of reading past the end.
					if (componentNameLength < 0 || componentNameLength > data.length - pos) {
						return false;
					}

					componentName = readString(data, pos, componentNameLength);
					pos += componentNameLength;
				}


				switch (actionType)
				{
					case WB_CLEAR:
					case WB_ADD_PAGE:
					case WB_DELETE_COMP:
						//Nothing
						break;

					case WB_MOUSE_POINTER:
						anchorPoint.x = readShort(data, pos);
						pos += 2;
						anchorPoint.y = readShort(data, pos);
						pos += 2;
						pointerType = readByte(data, pos);
						break;

					case WB_SHAPE_PROP:
						// line width(byte) | color(int32) | fillColor(int32)
						lineWidth = readByte(data, pos);
						pos += 1;

						color = readInt(data, pos);
						pos += 4;

						fillColor = readInt(data, pos);
						pos += 4;
						break;

					case WB_TEXT_PROP:
						// fontColor(int32)  |fontName(28 bytes) | fontSize(short) | alignment(byte) | fillColor(int32)
						fontColor = readInt(data, pos);
						pos += 4;

						fontName = readString(data, pos, 28);
						pos += 28;

						fontSize = readShort(data, pos);
						pos += 2;

						alignment = readByte(data, pos);
						pos += 1;

						fillColor = readInt(data, pos);
						pos += 4;
						break;
					case WB_FORWARD_BACKWARD:
						zOrder = readInt(data, pos);
						pos += 4;
						break;
					case WB_MOVE_COMP:
						// anchorX,anchorY (shorts)
						anchorPoint.x = readShort(data, pos);
						pos += 2;

						anchorPoint.y = readShort(data, pos);
						pos += 2;
						break;

					case WB_RESIZE_COMP:
						// start x,y
						startPoint.x = readShort(data, pos);
						pos += 2;

						startPoint.y = readShort(data, pos);
						pos += 2;

						// end x,y
						endPoint.x = readShort(data, pos);
						pos += 2;

						endPoint.y = readShort(data, pos);
						pos += 2;
						break;
					case WB_ROTATE_COMP:
						//angle
						angle = readShort(data, pos);
						pos += 2;
						//center
						rotationCenter.x = readShort(data, pos);
						pos += 2;
						rotationCenter.y = readShort(data, pos);
						pos += 2;
						break;
					case WB_ROTATED_RESIZE:
						//corners
						for(int i=0; i<4; i++){
							// Reads up to four corners and stops once pos reaches the end of data.
							// A partial corner with only its x present reads y as 0.
							pointCount = (short) i;
							if(data.length <= pos){
								break;
							}
							Point point = new Point();
							point.x = readShort(data, pos);
							pos += 2;
							point.y = readShort(data, pos);
							pos += 2;
							cornerPoints[i] = point;
						}
						break;
					case WB_TEXT:
						textLength = readShort(data, pos);
						pos += 2;

						styleFlags = readByte(data, pos);
						pos += 1;

						colorFlags = readByte(data, pos);
						pos += 1;

						startPoint.x = readShort(data, pos);
						pos += 2;

						startPoint.y = readShort(data, pos);
						pos += 2;

						endPoint.x = readShort(data, pos);
						pos += 2;

						endPoint.y = readShort(data, pos);
						pos += 2;

						color = readInt(data, pos);
						pos += 4;

						fillColor = readInt(data, pos);
						pos += 4;

						fontColor = readInt(data, pos);
						pos += 4;

						fontName = readString(data, pos, 28);
						pos += 28;

						fontSize = readShort(data, pos);
						pos += 2;

						alignment = readByte(data, pos);
						pos += 1;

						// textLength must fit in the bytes left, so the copy below cannot run past
						// the end of data.
						if (textLength < 0 || textLength > data.length - pos) {
							return false;
						}

						// Copies textLength raw bytes starting after alignment. Decoding them into
						// a string is left to the caller.
						payload = readBytes(data, pos, textLength);
						break;

					case WB_LINE:
						pointCount = readShort(data, pos);
						pos += 2;

						// Limits pointCount to 0..4 so that the corner loop stays inside
						// cornerPoints.
						if (pointCount < 0 || pointCount > cornerPoints.length) {
							return false;
						}

						startPoint.x = readShort(data, pos);
						pos += 2;

						startPoint.y = readShort(data, pos);
						pos += 2;

						endPoint.x = readShort(data, pos);
						pos += 2;

						endPoint.y = readShort(data, pos);
						pos += 2;

						startArrow = readByte(data, pos);
						pos += 1;

						endArrow = readByte(data, pos);
						pos += 1;

						lineWidth = readByte(data, pos);
						pos += 1;

						color = readInt(data, pos);
						pos += 4;

						for (int n = 0; n < pointCount; n++)
						{
							Point pointData = new Point();

							pointData.x = readShort(data, pos);
							pos += 2;

							pointData.y = readShort(data, pos);
							pos += 2;

							cornerPoints[n] = pointData;
						}
						break;

					case WB_RECTANGLE:
					case WB_ELLIPSE:
					case WB_TRIANGLE:
						pointCount = readShort(data, pos);
						pos += 2;

						if (pointCount < 0 || pointCount > cornerPoints.length) {
							return false;
						}

						startPoint.x = readShort(data, pos);
						pos += 2;

						startPoint.y = readShort(data, pos);
						pos += 2;

						endPoint.x = readShort(data, pos);
						pos += 2;

						endPoint.y = readShort(data, pos);
						pos += 2;

						lineWidth = readByte(data, pos);
						pos += 1;

						color = readInt(data, pos);
						pos += 4;

						fillColor = readInt(data, pos);
						pos += 4;

						for (int n = 0; n < pointCount; n++)
						{
							Point pointData = new Point();

							pointData.x = readShort(data, pos);
							pos += 2;

							pointData.y = readShort(data, pos);
							pos += 2;

							cornerPoints[n] = pointData;
						}
						break;

					case WB_SCRIBBLE:
						styleFlags = readByte(data, pos);
						pos += 1;

						colorFlags = readByte(data, pos);
						pos += 1;

						// pointCount has no upper bound here. Once the loop passes the buffer end,
						// each further point reads as (0, 0), and a negative count reads no
						// points.
						pointCount = readShort(data, pos);
						pos += 2;

						startPoint.x = readShort(data, pos);
						pos += 2;

						startPoint.y = readShort(data, pos);
						pos += 2;

						endPoint.x = readShort(data, pos);
						pos += 2;

						endPoint.y = readShort(data, pos);
						pos += 2;

						lineWidth = readByte(data, pos);
						pos += 1;

						color = readInt(data, pos);
						pos += 4;

						for (int n = 0; n < pointCount; n++)
						{
							Point pointData = new Point();

							pointData.x = readShort(data, pos);
							pos += 2;

							pointData.y = readShort(data, pos);
							pos += 2;

							// Appends after any points already in the list.
							pathPoints.add(pointData);
						}

						break;

					case WB_STAMP:
						stampType = readByte(data, pos);
						pos += 1;

						stampPosition.x = readShort(data, pos);
						pos += 2;

						stampPosition.y = readShort(data, pos);
						pos += 2;
						break;
				}
		}

		// Reached for every action other than a stamp, unless one of the length checks returned
		// false first.
		return true;
	}

	@Override
	public String toString()
	{
		return "";
	}
}

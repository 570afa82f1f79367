import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] ihdrTag = {73, 72, 68, 82};
    private static byte[] plteTag = {80, 76, 84, 69};
    private static byte[] trnsTag = {116, 82, 78, 83};
    private static byte[] idatTag = {73, 68, 65, 84};
    private static byte[] ihdrIndexed = {8, 3, 0, 0, 0};
    private static byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static byte[] zlibHeader = {120, -100, 1};
    private static int[] crcTable = new int[256];
    public static boolean pngEnabled = false;
    private static boolean pngAlpha = false;
    private static int pngWidth = 0;
    private static int pngHeight = 0;
    private int lastFrame = -1;
    private int lastAnim = -1;
    private int lastModule = -1;
    private static final boolean USE_CRC = false;
    private static int[] pngPalette = null;
    private boolean loaded = false;
    private static int savedPalette;
    public static int textWidth;
    public static int textHeight;
    private boolean visible = false;
    private int fontHeight;
    private int lineSpacing;
    private int charSpacing;
    private int spaceWidth;
    private int textOffset = 0;
    private int baselineOffset;
    private boolean underline = false;
    private boolean bold = false;
    private byte[] charMap = null;
    private int[][] charTable;
    private int charTableSize;
    private int lastChar = -1;
    private int[] clipRect = new int[4];
    private static short[] lineBreaks;
    private static int textStart = -1;
    private static int textEnd = -1;
    private static int textLimit = -1;
    private boolean dirty = false;
    private static int charStart = -1;
    private static int charEnd = -1;
    private static int boundsMode = 0;
    static int[] pixelBuffer;
    private static byte[] indexBuffer;
    private static int[] sparePixelBuffer;
    public int moduleCount;
    private byte[] moduleX;
    private byte[] moduleY;
    private byte[] moduleWidth;
    private byte[] moduleHeight;
    private short[] shapeParams;
    private short[] shapeParamIndex;
    private byte[] frameModuleCount;
    // number of frames, set by load
    public int frameCount;
    public short[] frameModuleStart;
    private byte[] frameBounds;
    private short[] frameBoundsShort;
    private byte[] frameOffsets;
    private short[] frameOffsetsShort;
    private byte[] frameRects;
    private short[] frameRectsShort;
    private short[] frameRectStart;
    byte[] frameData;
    private byte[] frameModuleIds;
    private short[] frameModuleIdsShort;
    private byte[] frameModuleFlags;
    private byte[] frameModuleX;
    private byte[] frameModuleY;
    private byte[] animFrameCount;
    public short[] animFrameStart;
    byte[] animFrameRecords;
    private byte[] animFrameIds;
    private byte[] animFrameTimes;
    private byte[] animFrameX;
    private byte[] animFrameY;
    private byte[] animFrameFlags;
    private short[][] moduleMappings;
    private int currentMapping;
    private byte[] imageData;
    private short[] moduleDataOffsetsShort;
    private int[] moduleDataOffsets;
    private int spriteFlags;
    private short[][] rawPalettes;
    private int[][] palettes;
    private byte[] paletteData;
    public int paletteCount;
    private int colorCount;
    private int currentPalette;
    private boolean hasAlpha;
    private boolean hasTranslucency;
    private int cacheFlags;
    private short encoding;
    private int colorMask;
    private int colorBits;
    static int screenWidth = Config.SCREEN_WIDTH;
    static int screenHeight = Config.SCREEN_HEIGHT;
    private static int drawCount = 0;
    private int[][][] cachedPixels;
    private Image[][] cachedImages;
    private Image[] frameImages;
    private int[] frameCacheX;
    private int[] frameCacheY;
    private int[] frameCacheWidth;
    private int[] frameCacheHeight;
    private int[] frameCacheFlags;
    // maps the sprite flip/rotate flags to MIDP transform constants
    private static int[] transformMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] flipXMap = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] flipYMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] rotateMap = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
    private byte[] moduleTypes;
    private byte[] moduleImageIds;
    private int[] moduleColors;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    static int[] tempRect = new int[4];
    private static boolean gcEnabled = true;
    private static boolean useClipCache = false;
    static char splitChar = '|';
    private int defaultPalette = -1;
    private static boolean textShadow = false;
    private static boolean textOutline = false;
    private static int shadowColor = -1;
    private static int outlineColor = -1;

    static
    {
        byte[] iendTag = {73, 69, 78, 68};
        byte[] ihdrRgba = {8, 6, 0, 0, 0};
    }

    final void freeData()
    {
        this.moduleX = null;
        this.moduleY = null;
        this.moduleWidth = null;
        this.moduleHeight = null;

        if (Config.SHORT_MODULE_IDS)
        {
            this.frameModuleIdsShort = null;
        }

        this.frameModuleIds = null;
        this.frameModuleCount = null;
        this.animFrameIds = null;
        this.animFrameCount = null;
        this.frameModuleStart = null;
        this.frameBounds = null;
        this.frameBoundsShort = null;
        this.frameOffsets = null;
        this.frameOffsetsShort = null;
        this.frameRects = null;
        this.frameRectsShort = null;
        this.frameRectStart = null;
        this.frameData = null;
        this.animFrameStart = null;
        this.animFrameRecords = null;

        if (this.moduleMappings != null)
        {
            for (int i = 0; i < this.moduleMappings.length; ++i)
            {
                this.moduleMappings[i] = null;
            }

            this.moduleMappings = null;
        }

        if (Config.DECODE_TO_RGB && this.palettes != null)
        {
            for (int i = 0; i < this.palettes.length; ++i)
            {
                this.palettes[i] = null;
            }

            this.palettes = null;
        }

        if (!Config.CACHE_RGB && (!Config.CACHE_RGB_OPTIONAL || (this.cacheFlags & 1) == 0))
        {
            if (this.cachedImages != null)
            {
                for (int i = 0; i < this.cachedImages.length; ++i)
                {
                    this.cachedImages[i] = null;
                }

                this.cachedImages = null;
            }
        }
        else if (this.cachedPixels != null)
        {
            for (int i = 0; i < this.cachedPixels.length; ++i)
            {
                if (this.cachedPixels[i] != null)
                {
                    for (int j = 0; j < this.cachedPixels[i].length; ++j)
                    {
                        this.cachedPixels[i][j] = null;
                    }

                    this.cachedPixels[i] = null;
                }
            }

            this.cachedPixels = null;
        }

        this.frameImages = null;
        this.frameCacheX = null;
        this.frameCacheY = null;
        this.frameCacheWidth = null;
        this.frameCacheHeight = null;
        this.frameCacheFlags = null;
    }

    public final void load(byte[] src, int srcPos)
    {
        int pos = 0;

        if (src == null)
        {
            return;
        }

        try
        {
            if (gcEnabled)
            {
                System.gc();
            }

            ++pos;
            ++pos;
            this.spriteFlags = (src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8) + ((src[pos++] & 0xff) << 16) + ((src[pos++] & 0xff) << 24);
            this.moduleCount = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

            if (this.moduleCount > 0)
            {
                if (Config.LOAD_MODULE_POSITIONS && (!Config.CHECK_SPRITE_FLAGS || (this.spriteFlags & 2) != 0))
                {
                    this.moduleX = new byte[this.moduleCount];
                    this.moduleY = new byte[this.moduleCount];
                }

                this.moduleWidth = new byte[this.moduleCount];
                this.moduleHeight = new byte[this.moduleCount];
                int shapeCount = 0;
                int shapeParamTotal = 0;
                short[][] shapeData = null;

                if (Config.SHAPE_MODULES && (this.spriteFlags & 4) != 0)
                {
                    this.moduleImageIds = new byte[this.moduleCount];
                }

                // these keep their value from the previous module when the type byte is not recognized
                boolean hasColor = false;
                boolean hasPosition = false;
                boolean hasSize = false;

                for (int module = 0; module < this.moduleCount; ++module)
                {
                    boolean hasArc = false;
                    boolean hasTriangle = false;
                    boolean hasGradient = false;

                    if (Config.SHAPE_MODULES)
                    {
                        if ((src[pos] & 0xff) == 0)
                        {
                            ++pos;
                            hasColor = false;
                            hasPosition = true;
                            hasSize = true;

                            if ((this.spriteFlags & 4) != 0)
                            {
                                this.moduleImageIds[module] = src[pos++];
                            }
                        }
                        else if ((src[pos] & 0xff) == 255)
                        {
                            ++pos;
                            this.ensureBuffers(this.moduleCount);
                            this.moduleTypes[module] = 1;
                            hasColor = true;
                            hasPosition = false;
                            hasSize = true;
                        }
                        else if ((src[pos] & 0xff) == 254)
                        {
                            ++pos;
                            this.ensureBuffers(this.moduleCount);
                            this.moduleTypes[module] = 2;
                            hasColor = true;
                            hasPosition = false;
                            hasSize = true;
                        }
                        else if ((src[pos] & 0xff) == 253)
                        {
                            ++pos;
                            this.ensureBuffers(this.moduleCount);
                            this.moduleTypes[module] = 5;
                            hasColor = false;
                            hasPosition = false;
                            hasSize = true;
                        }
                        else if ((src[pos] & 0xff) == 252)
                        {
                            ++pos;
                            this.ensureBuffers(this.moduleCount);
                            this.moduleTypes[module] = 3;
                            hasColor = true;
                            hasPosition = false;
                            hasSize = true;
                            hasArc = true;
                        }
                        else if ((src[pos] & 0xff) == 251)
                        {
                            ++pos;
                            this.ensureBuffers(this.moduleCount);
                            this.moduleTypes[module] = 4;
                            hasColor = true;
                            hasPosition = false;
                            hasSize = true;
                            hasArc = true;
                        }
                        else if ((src[pos] & 0xff) == 250)
                        {
                            ++pos;
                            this.ensureBuffers(this.moduleCount);
                            this.moduleTypes[module] = 6;
                            hasColor = true;
                            hasPosition = false;
                            hasSize = false;
                            hasTriangle = true;
                        }
                        else if ((src[pos] & 0xff) == 249)
                        {
                            ++pos;
                            this.ensureBuffers(this.moduleCount);
                            this.moduleTypes[module] = 7;
                            hasColor = true;
                            hasPosition = false;
                            hasSize = false;
                            hasTriangle = true;
                        }
                        else if ((src[pos] & 0xff) == 248)
                        {
                            ++pos;
                            this.ensureBuffers(this.moduleCount);
                            this.moduleTypes[module] = 8;
                            hasColor = true;
                            hasPosition = false;
                            hasSize = true;
                            hasTriangle = false;
                        }
                        else if ((src[pos] & 0xff) == 247)
                        {
                            ++pos;
                            this.ensureBuffers(this.moduleCount);
                            this.moduleTypes[module] = 9;
                            hasColor = true;
                            hasGradient = true;
                            hasPosition = false;
                            hasSize = true;
                            hasTriangle = false;
                        }
                    }
                    else if ((src[pos] & 0xff) == 0)
                    {
                        ++pos;
                        hasColor = false;
                        hasPosition = true;
                        hasSize = true;
                    }

                    if (Config.SHAPE_MODULES)
                    {
                        if (hasColor)
                        {
                            this.moduleColors[module] = (src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8) + ((src[pos++] & 0xff) << 16) + ((src[pos++] & 0xff) << 24);
                        }

                        if (hasGradient)
                        {
                            if (shapeData == null)
                            {
                                shapeData = new short[this.moduleCount][];
                            }

                            short[] params = new short[3];
                            int secondColor = (src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8) + ((src[pos++] & 0xff) << 16) + ((src[pos++] & 0xff) << 24);
                            params[0] = (short)secondColor;
                            params[1] = (short)(secondColor >> 16);
                            params[2] = src[pos++];
                            shapeData[module] = params;
                            ++shapeCount;
                            shapeParamTotal += 3;
                        }
                    }

                    if (hasPosition && Config.LOAD_MODULE_POSITIONS && (!Config.CHECK_SPRITE_FLAGS || (this.spriteFlags & 2) != 0))
                    {
                        this.moduleX[module] = src[pos++];
                        this.moduleY[module] = src[pos++];
                    }

                    if (hasSize)
                    {
                        this.moduleWidth[module] = src[pos++];
                        this.moduleHeight[module] = src[pos++];
                    }

                    if (Config.SHAPE_MODULES)
                    {
                        if (hasArc)
                        {
                            if (shapeData == null)
                            {
                                shapeData = new short[this.moduleCount][];
                            }

                            short[] params = new short[2];
                            params[0] = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                            params[1] = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                            shapeData[module] = params;
                            ++shapeCount;
                            shapeParamTotal += 2;
                        }

                        if (hasTriangle)
                        {
                            if (shapeData == null)
                            {
                                shapeData = new short[this.moduleCount][];
                            }

                            short[] params = new short[4];
                            params[0] = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                            params[1] = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                            params[2] = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                            params[3] = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                            shapeData[module] = params;
                            ++shapeCount;
                            shapeParamTotal += 4;
                        }
                    }
                }

                // pack the per-module shape parameters into one array with a (module, offset) index
                if (Config.SHAPE_MODULES && shapeCount > 0)
                {
                    this.shapeParams = new short[shapeParamTotal];
                    this.shapeParamIndex = new short[shapeCount << 1];
                    int entry = 0;
                    short offset = 0;

                    for (short module = 0; module < this.moduleCount; ++module)
                    {
                        int paramCount;

                        if (this.moduleTypes[module] != 3 && this.moduleTypes[module] != 4)
                        {
                            if (this.moduleTypes[module] != 6 && this.moduleTypes[module] != 7)
                            {
                                if (this.moduleTypes[module] == 9)
                                {
                                    paramCount = 3;
                                }
                                else
                                {
                                    paramCount = -1;
                                }
                            }
                            else
                            {
                                paramCount = 4;
                            }
                        }
                        else
                        {
                            paramCount = 2;
                        }

                        if (paramCount > 0)
                        {
                            this.shapeParamIndex[entry << 1] = module;
                            this.shapeParamIndex[(entry << 1) + 1] = offset;

                            for (int i = 0; i < paramCount; ++i)
                            {
                                this.shapeParams[offset] = shapeData[module][i];
                                ++offset;
                            }

                            shapeData[module] = null;
                            ++entry;
                        }
                    }
                }
            }

            short frameModuleTotal = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

            if (frameModuleTotal > 0)
            {
                if (Config.SHORT_MODULE_IDS && (this.spriteFlags & 0x100000) != 0)
                {
                    this.frameModuleIdsShort = new short[frameModuleTotal];
                }
                else
                {
                    this.frameModuleIds = new byte[frameModuleTotal];
                }

                this.frameModuleX = new byte[frameModuleTotal];
                this.frameModuleY = new byte[frameModuleTotal];
                this.frameModuleFlags = new byte[frameModuleTotal];

                for (int i = 0; i < frameModuleTotal; ++i)
                {
                    if (Config.SHORT_MODULE_IDS && (this.spriteFlags & 0x100000) != 0)
                    {
                        this.frameModuleIdsShort[i] = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                    }
                    else
                    {
                        this.frameModuleIds[i] = src[pos++];
                    }

                    this.frameModuleX[i] = src[pos++];
                    this.frameModuleY[i] = src[pos++];
                    this.frameModuleFlags[i] = src[pos++];
                }
            }

            if (Config.FRAME_RECTS && (this.spriteFlags & 0x8000) != 0)
            {
                short rectCount = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

                if ((this.spriteFlags & 0x400) == 0)
                {
                    this.frameRects = new byte[rectCount << 2];
                    System.arraycopy(src, pos, this.frameRects, 0, rectCount << 2);
                    pos += rectCount << 2;
                }
                else
                {
                    this.frameRectsShort = new short[rectCount << 2];
                    pos = readShorts(src, pos, this.frameRectsShort, 0, rectCount << 2, false);
                }
            }

            short frameCount = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

            if (frameCount > 0)
            {
                this.frameCount = frameCount;
                this.frameModuleCount = new byte[frameCount];
                this.frameModuleStart = new short[frameCount];

                if (Config.FRAME_RECTS && (this.spriteFlags & 0x8000) != 0)
                {
                    this.frameRectStart = new short[frameCount + 1];
                }

                short rectIndex = 0;

                for (int i = 0; i < frameCount; ++i)
                {
                    this.frameModuleCount[i] = src[pos++];
                    this.frameModuleStart[i] = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

                    if (Config.FRAME_RECTS && (this.spriteFlags & 0x8000) != 0 && (this.spriteFlags & 0x8000) != 0)
                    {
                        this.frameRectStart[i] = rectIndex;
                        rectIndex += src[pos++];
                    }
                }

                if (Config.FRAME_RECTS && (this.spriteFlags & 0x8000) != 0)
                {
                    this.frameRectStart[this.frameRectStart.length - 1] = rectIndex;
                }

                // skip the stored frame bounding boxes
                if ((this.spriteFlags & 0x1000) == 0)
                {
                    if ((this.spriteFlags & 0x400) == 0)
                    {
                        pos += frameCount << 2;
                    }
                    else
                    {
                        pos += frameCount << 3;
                    }
                }
            }

            short animFrameTotal = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

            if (animFrameTotal > 0)
            {
                this.animFrameIds = new byte[animFrameTotal];
                this.animFrameTimes = new byte[animFrameTotal];
                this.animFrameX = new byte[animFrameTotal];
                this.animFrameY = new byte[animFrameTotal];
                this.animFrameFlags = new byte[animFrameTotal];
                // the raw 5-byte records (frame, time, x, y, flags) are kept as well
                this.animFrameRecords = new byte[animFrameTotal * 5];
                System.arraycopy(src, pos, this.animFrameRecords, 0, animFrameTotal * 5);

                for (int i = 0; i < animFrameTotal; ++i)
                {
                    this.animFrameIds[i] = src[pos++];
                    this.animFrameTimes[i] = src[pos++];
                    this.animFrameX[i] = src[pos++];
                    this.animFrameY[i] = src[pos++];
                    this.animFrameFlags[i] = src[pos++];
                }
            }

            short animCount = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

            if (animCount > 0)
            {
                this.animFrameCount = new byte[animCount];
                this.animFrameStart = new short[animCount];

                for (int i = 0; i < animCount; ++i)
                {
                    this.animFrameCount[i] = src[pos++];
                    this.animFrameStart[i] = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                }
            }

            if (this.moduleCount <= 0)
            {
                if (gcEnabled)
                {
                    System.gc();
                }

                return;
            }

            if (Config.LOAD_IMAGE_DATA && (!Config.CHECK_SPRITE_FLAGS || (this.spriteFlags & 0x1000000) != 0))
            {
                if ((!Config.CHECK_SPRITE_FLAGS || (this.spriteFlags & 0x1000000) != 0) && pos < src.length)
                {
                    short pixelFormat = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                    this.paletteCount = src[pos++] & 0xff;
                    this.colorCount = src[pos++] & 0xff;

                    if (Config.FORMAT_I256 && this.colorCount == 0)
                    {
                        this.colorCount = 256;
                    }

                    if (this.palettes == null)
                    {
                        this.palettes = new int[Config.MAX_PALETTES][];
                    }

                    for (int palette = 0; palette < this.paletteCount; ++palette)
                    {
                        this.palettes[palette] = new int[this.colorCount];

                        if (Config.PIXEL_FORMAT_4444 && pixelFormat == 17476)
                        {
                            for (int color = 0; color < this.colorCount; ++color)
                            {
                                short value = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

                                if ((value & 0xf000) != 61440)
                                {
                                    this.hasAlpha = true;

                                    if ((value & 0xf000) != 0)
                                    {
                                        this.hasTranslucency = true;
                                    }
                                }

                                // expand each 4-bit channel to 8 bits
                                this.palettes[palette][color] = (value & 0xf000) << 16 | (value & 0xf000) << 12 | (value & 0xf00) << 12
                                        | (value & 0xf00) << 8 | (value & 0xf0) << 8 | (value & 0xf0) << 4 | (value & 0xf) << 4
                                        | value & 0xf;
                            }
                        }
                        else if (Config.PIXEL_FORMAT_1555 && pixelFormat == 21781)
                        {
                            for (int color = 0; color < this.colorCount; ++color)
                            {
                                short value = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                                int alpha = -16777216;

                                if ((value & 0x8000) != 32768)
                                {
                                    alpha = 0;
                                    this.hasAlpha = true;
                                }

                                int argb = alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3;

                                if (argb == 16253176)
                                {
                                    argb = 16711935;
                                }

                                this.palettes[palette][color] = argb;
                            }
                        }
                    }

                    this.encoding = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

                    if (Config.FORMAT_RLE_PACKED && (this.encoding == 25840 || this.encoding == -22976))
                    {
                        int bits = this.colorCount - 1;
                        this.colorMask = 1;
                        this.colorBits = 0;

                        while (bits != 0)
                        {
                            bits >>= 1;
                            this.colorMask <<= 1;
                            ++this.colorBits;
                        }

                        --this.colorMask;
                    }

                    if (this.moduleCount > 0)
                    {
                        if (Config.SHORT_DATA_OFFSETS)
                        {
                            this.moduleDataOffsetsShort = new short[this.moduleCount];
                        }
                        else
                        {
                            this.moduleDataOffsets = new int[this.moduleCount];
                        }

                        int totalSize = 0;
                        int dataStart = pos;

                        for (int module = 0; module < this.moduleCount; ++module)
                        {
                            int size;

                            if ((this.spriteFlags & 0x80) != 0)
                            {
                                size = (src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8) + ((src[pos++] & 0xff) << 16) + ((src[pos++] & 0xff) << 24);
                            }
                            else
                            {
                                size = (src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8);
                            }

                            if (Config.SHORT_DATA_OFFSETS)
                            {
                                this.moduleDataOffsetsShort[module] = (short)totalSize;
                            }
                            else
                            {
                                this.moduleDataOffsets[module] = totalSize;
                            }

                            totalSize += size;
                            pos += size;
                        }

                        pos = dataStart;
                        this.imageData = new byte[totalSize];

                        for (int module = 0; module < this.moduleCount; ++module)
                        {
                            int size;

                            if ((this.spriteFlags & 0x80) != 0)
                            {
                                size = (src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8) + ((src[pos++] & 0xff) << 16) + ((src[pos++] & 0xff) << 24);
                            }
                            else
                            {
                                size = (short)((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
                            }

                            System.arraycopy(src, pos, this.imageData, this.getModuleDataOffset(module), size);
                            pos += size;
                        }
                    }
                }
            }

            if (Config.MODULE_MAPPINGS)
            {
                this.moduleMappings = new short[Config.MAX_MODULE_MAPPINGS][];
                this.currentMapping = -1;
            }

            if (gcEnabled)
            {
                System.gc();
            }

            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private void ensureBuffers(int count)
    {
        if (this.moduleTypes == null)
        {
            this.moduleTypes = new byte[count];

            for (int i = 0; i < count; ++i)
            {
                this.moduleTypes[i] = 0;
            }
        }

        if (this.moduleColors == null)
        {
            this.moduleColors = new int[count];
        }
    }

    final void freeImageData()
    {
        this.paletteData = null;
        this.rawPalettes = null;
        this.palettes = null;
        this.imageData = null;

        if (Config.SHORT_DATA_OFFSETS)
        {
            this.moduleDataOffsetsShort = null;
        }
        else
        {
            this.moduleDataOffsets = null;
        }

        if (gcEnabled)
        {
            System.gc();
        }
    }

    public final int getAnimFrameTime(int anim, int frame)
    {
        return this.animFrameTimes[this.animFrameStart[anim] + frame] & 0xff;
    }

    public final int getAnimFrameCount(int anim)
    {
        return this.animFrameCount[anim] & 0xff;
    }

    private int getFrameModuleCount(int frame)
    {
        return this.frameModuleCount[frame] & 0xff;
    }

    private int getModuleType(int module)
    {
        if (Config.SHAPE_MODULES && this.moduleTypes != null)
        {
            return this.moduleTypes[module];
        }

        return 0;
    }

    public final int getModuleWidth(int module)
    {
        return this.moduleWidth[module] & 0xff;
    }

    public final int getModuleHeight(int module)
    {
        return this.moduleHeight[module] & 0xff;
    }

    final int measureWidth(int frame)
    {
        this.computeFrameBounds(tempRect, frame, 0, 0, 0);
        return tempRect[2] - tempRect[0];
    }

    final int measureHeight(int frame)
    {
        this.computeFrameBounds(tempRect, frame, 0, 0, 0);
        return tempRect[3] - tempRect[1];
    }

    final int getFrameModuleX(int frame, int part)
    {
        return this.frameModuleX[this.frameModuleStart[frame] + part];
    }

    final int getFrameModuleY(int frame, int part)
    {
        return this.frameModuleY[this.frameModuleStart[frame] + part];
    }

    public final void getAnimFrameBounds(int[] rect, int anim, int frame, int x, int y, int flags)
    {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        boundsMode = 1;
        this.drawFrame(null, anim, frame, x, y, flags, 0, 0);
        boundsMode = 0;
        rect[0] = boundsMinX;
        rect[1] = boundsMinY;
        rect[2] = boundsMaxX;
        rect[3] = boundsMaxY;
    }

    // as getAnimFrameBounds, but x, y and the result are in 1/256 pixels
    public final void getBounds(int[] rect, int anim, int frame, int x, int y, int flags)
    {
        this.getAnimFrameBounds(rect, anim, frame, 0, 0, flags);
        rect[0] = x + (rect[0] << 8);
        rect[1] = y + (rect[1] << 8);
        rect[2] = x + (rect[2] << 8);
        rect[3] = y + (rect[3] << 8);
    }

    // bounds of all the frames of an animation together, as drawAt draws them
    public final void getAnimBounds(int[] rect, int anim, int x, int y, int flags)
    {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        boundsMode = 1;
        this.drawAt(null, anim, x, y, flags);
        boundsMode = 0;
        rect[0] = boundsMinX;
        rect[1] = boundsMinY;
        rect[2] = boundsMaxX;
        rect[3] = boundsMaxY;
    }

    public final void getFrameBounds(int[] rect, int frame, int x, int y, int flags)
    {
        this.computeFrameBounds(rect, frame, x, y, flags);
    }

    private void computeFrameBounds(int[] rect, int frame, int x, int y, int flags)
    {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        boundsMode = 1;
        this.drawFrameSimple(null, frame, x, y, flags);
        boundsMode = 0;
        rect[0] = boundsMinX;
        rect[1] = boundsMinY;
        rect[2] = boundsMaxX;
        rect[3] = boundsMaxY;
    }

    final void getModuleRect(int[] rect, int module, int x, int y, int flags)
    {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x;
        rect[3] = y;
        rect[2] += this.getModuleWidth(module);
        rect[3] += this.getModuleHeight(module);
    }

    final int getAnimCount()
    {
        return this.animFrameCount == null ? 0 : this.animFrameCount.length;
    }

    private boolean hasModuleData(int module)
    {
        if (Config.SHORT_DATA_OFFSETS)
        {
            if (this.moduleDataOffsetsShort == null)
            {
                return false;
            }
        }
        else if (this.moduleDataOffsets == null)
        {
            return false;
        }

        return this.imageData != null;
    }

    private int getModuleDataOffset(int module)
    {
        if (Config.SHORT_DATA_OFFSETS)
        {
            return this.moduleDataOffsetsShort != null ? this.moduleDataOffsetsShort[module] & 0xffff : -1;
        }
        else
        {
            return this.moduleDataOffsets != null ? this.moduleDataOffsets[module] : -1;
        }
    }

    // returns a shared pixel buffer other than the one passed in
    public static int[] getPixelBuffer(int[] inUse)
    {
        if (inUse != null && inUse == pixelBuffer)
        {
            if (inUse != null && inUse == sparePixelBuffer)
            {
                return null;
            }

            if (sparePixelBuffer == null)
            {
                if (Config.SPARE_PIXEL_BUFFER_SIZE > 0)
                {
                    sparePixelBuffer = new int[Config.SPARE_PIXEL_BUFFER_SIZE];
                }
                else
                {
                    sparePixelBuffer = new int[Config.PIXEL_BUFFER_SIZE];
                }
            }

            return sparePixelBuffer;
        }

        if (pixelBuffer == null)
        {
            pixelBuffer = new int[Config.PIXEL_BUFFER_SIZE];
        }

        return pixelBuffer;
    }

    private static boolean isVisible(Graphics graphics, int x, int y, int width, int height)
    {
        int clipX = GameCanvas.getClipX(graphics);
        int clipY = GameCanvas.getClipY(graphics);
        int clipWidth = GameCanvas.getClipWidth(graphics);
        int clipHeight = GameCanvas.getClipHeight(graphics);
        return x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight;
    }

    public final void drawFrame(Graphics graphics, int anim, int frame, int x, int y, int flags, int hotspotX, int hotspotY)
    {
        int index = this.animFrameStart[anim] + frame;
        int frameId = this.animFrameIds[index] & 0xff;

        if (Config.LONG_ANIM_FRAME_IDS)
        {
            frameId |= (this.animFrameFlags[index] & 0xc0) << 2;
        }

        int offsetX;
        int offsetY;

        if (Config.FLIP_OFFSETS)
        {
            if ((flags & 1) != 0)
            {
                offsetX = this.animFrameX[index];
            }
            else
            {
                offsetX = -this.animFrameX[index];
            }

            if ((flags & 2) != 0)
            {
                offsetY = this.animFrameY[index];
            }
            else
            {
                offsetY = -this.animFrameY[index];
            }
        }
        else
        {
            offsetX = -this.animFrameX[index];
            offsetY = -this.animFrameY[index];
        }

        this.paintFrame(graphics, frameId, x - offsetX, y - offsetY, flags ^ this.animFrameFlags[index] & 0xf, offsetX, offsetY);
    }

    // draws the whole animation at once: every frame of it, one over the other
    public final void drawAt(Graphics graphics, int anim, int x, int y, int flags)
    {
        int count = this.getAnimFrameCount(anim);

        for (int frame = 0; frame < count; ++frame)
        {
            this.drawFrame(graphics, anim, frame, x, y, flags, 0, 0);
        }
    }

    public final void drawFrameSimple(Graphics graphics, int frame, int x, int y, int flags)
    {
        this.paintFrame(graphics, frame, x, y, flags, 0, 0);
    }

    public final void paintFrame(Graphics graphics, int frame, int x, int y, int flags, int hotspotX, int hotspotY)
    {
        this.drawFrameModules(graphics, frame, x, y, flags, hotspotX, hotspotY);
    }

    final void drawFrameModules(Graphics graphics, int frame, int x, int y, int flags, int hotspotX, int hotspotY)
    {
        int count = this.getFrameModuleCount(frame);

        if (count > 0)
        {
            for (int part = 0; part < count; ++part)
            {
                this.drawFrameModule(graphics, frame, part, x, y, flags, hotspotX, hotspotY);
            }
        }
    }

    private void drawFrameModule(Graphics graphics, int frame, int part, int x, int y, int flags, int hotspotX, int hotspotY)
    {
        int index = this.frameModuleStart[frame] + part;
        int partFlags = this.frameModuleFlags[index] & 0xff;
        int module;

        if (Config.SHORT_MODULE_IDS && (this.spriteFlags & 0x100000) != 0)
        {
            module = this.frameModuleIdsShort[index];
        }
        else
        {
            module = this.frameModuleIds[index] & 0xff;
        }

        if (Config.LONG_FRAME_MODULE_IDS && (!Config.SHORT_MODULE_IDS || (this.spriteFlags & 0x100000) == 0))
        {
            module |= (partFlags & 0xc0) << 2;
        }

        int unmappedModule = module;

        if (Config.MODULE_MAPPINGS && (!Config.HYPER_FRAMES || (partFlags & 0x10) == 0) && this.currentMapping >= 0)
        {
            module = this.moduleMappings[this.currentMapping][module];
        }

        int width = 0;
        int height = 0;

        if (!Config.HYPER_FRAMES || (partFlags & 0x10) == 0)
        {
            width = this.getModuleWidth(module);
            height = this.getModuleHeight(module);
        }

        int combinedFlags = flags ^ partFlags;

        if ((combinedFlags & 4) != 0)
        {
            int swap = width;
            width = height;
            height = swap;
        }

        int offsetX;
        int offsetY;

        if (Config.FLIP_OFFSETS)
        {
            if ((flags & 1) != 0)
            {
                offsetX = -(this.frameModuleX[index] + width);
            }
            else
            {
                offsetX = this.frameModuleX[index];
            }

            if ((flags & 2) != 0)
            {
                offsetY = -(this.frameModuleY[index] + height);
            }
            else
            {
                offsetY = this.frameModuleY[index];
            }
        }
        else
        {
            offsetX = this.frameModuleX[index];
            offsetY = this.frameModuleY[index];
        }

        int drawX = x + offsetX;
        int drawY = y + offsetY;

        // a hyper frame module refers to another frame instead of a module
        if (Config.HYPER_FRAMES && (combinedFlags & 0x10) != 0)
        {
            this.paintFrame(graphics, module, drawX, drawY, combinedFlags & 0xf, hotspotX, hotspotY);
            return;
        }

        this.paintModule(graphics, unmappedModule, drawX, drawY, combinedFlags & 0xf);
    }

    public final void cacheModules(int palette, int firstModule, int lastModule, int sourcePalette)
    {
        this.ensureCache(palette);

        if (this.moduleCount == 0)
        {
            return;
        }

        if (lastModule == -1)
        {
            lastModule = this.moduleCount - 1;
        }

        if (Config.LOAD_IMAGE_DATA && (!Config.CHECK_SPRITE_FLAGS || (this.spriteFlags & 0x1000008) != 0))
        {
            if (sourcePalette >= 0)
            {
                for (int module = firstModule; module <= lastModule; ++module)
                {
                    if (!Config.CACHE_RGB && (!Config.CACHE_RGB_OPTIONAL || (this.cacheFlags & 1) == 0))
                    {
                        this.cachedImages[palette][module] = this.cachedImages[sourcePalette][module];
                    }
                    else
                    {
                        this.cachedPixels[palette][module] = this.cachedPixels[sourcePalette][module];
                    }
                }
            }
            else
            {
                int previousPalette = this.currentPalette;
                this.currentPalette = palette;

                if (gcEnabled)
                {
                    System.gc();
                }

                for (int module = firstModule; module <= lastModule; ++module)
                {
                    if (!Config.SHAPE_MODULES || this.getModuleType(module) == 0)
                    {
                        int width = this.getModuleWidth(module);
                        int height = this.getModuleHeight(module);
                        int[] pixels;

                        if (width > 0 && height > 0 && (pixels = this.decodeModule(module)) != null)
                        {
                            if (GameCanvas.effectsEnabled && GameCanvas.getEffect() != 0)
                            {
                                pixels = GameCanvas.prepareEffect(null, pixels, 0, 0, width, height, 0, this.hasAlpha, this.hasTranslucency, false);
                                width = GameCanvas.preparedWidth;
                                height = GameCanvas.preparedHeight;
                            }

                            int size = width * height;

                            if (!Config.CACHE_RGB && (!Config.CACHE_RGB_OPTIONAL || (this.cacheFlags & 1) == 0))
                            {
                                boolean transparent = false;

                                for (int i = 0; i < size; ++i)
                                {
                                    if ((pixels[i] & ~0xffffff) != -16777216)
                                    {
                                        transparent = true;
                                        break;
                                    }
                                }

                                this.cachedImages[palette][module] = GameCanvas.createImage(pixels, width, height, transparent);
                                continue;
                            }

                            if (this.cachedPixels[palette][module] == null || this.cachedPixels[palette][module].length != size)
                            {
                                this.cachedPixels[palette][module] = new int[size];
                            }

                            System.arraycopy(pixels, 0, this.cachedPixels[palette][module], 0, size);
                        }
                    }
                }

                if (gcEnabled)
                {
                    System.gc();
                }

                this.currentPalette = previousPalette;
            }
        }

        if (gcEnabled)
        {
            System.gc();
        }
    }

    private void ensureCache(int palette)
    {
        if (!Config.CACHE_RGB && (!Config.CACHE_RGB_OPTIONAL || (this.cacheFlags & 1) == 0))
        {
            if (this.cachedImages == null)
            {
                this.cachedImages = new Image[this.paletteCount][];
            }

            if (this.cachedImages[palette] == null)
            {
                this.cachedImages[palette] = new Image[this.moduleCount];
            }
        }
        else
        {
            if (this.cachedPixels == null)
            {
                this.cachedPixels = new int[this.paletteCount][][];
            }

            if (this.cachedPixels[palette] == null)
            {
                this.cachedPixels[palette] = new int[this.moduleCount][];
            }
        }
    }

    private int findShapeParams(int module)
    {
        if (this.shapeParamIndex != null)
        {
            for (int i = 0; i < this.shapeParamIndex.length; i += 2)
            {
                if (this.shapeParamIndex[i] == module)
                {
                    return this.shapeParamIndex[i + 1];
                }
            }
        }

        return -1;
    }

    public final void paintModule(Graphics graphics, int module, int x, int y, int flags)
    {
        int startX = x;
        int startY = y;

        if (Config.MODULE_MAPPINGS && this.currentMapping >= 0)
        {
            module = this.moduleMappings[this.currentMapping][module];
        }

        int width = this.getModuleWidth(module);
        int height = this.getModuleHeight(module);
        int srcWidth = width;
        int srcHeight = height;

        if ((flags & 4) != 0)
        {
            int swap = width;
            width = height;
            height = swap;
        }

        if (Config.SHAPE_MODULES && this.getModuleType(module) != 0 && graphics != null)
        {
            graphics.setColor(this.moduleColors[module]);

            switch (this.moduleTypes[module])
            {
                case 1:
                    width--;
                    height--;
                    GameCanvas.drawRect(graphics, x, y, width, height);
                    return;

                case 2:
                    if ((this.moduleColors[module] & ~0xffffff) != -16777216 && (this.moduleColors[module] & ~0xffffff) != 0)
                    {
                        GameCanvas.setAlphaColor(this.moduleColors[module]);
                        GameCanvas.fillAlphaRect(graphics, x, y, width, height);
                        return;
                    }

                    GameCanvas.fillRect(graphics, x, y, width, height);
                    return;

                case 3:
                case 4:
                {
                    int index = this.findShapeParams(module);

                    if (index != -1)
                    {
                        int startAngle = this.shapeParams[index];
                        int arcAngle = this.shapeParams[index + 1];

                        if ((flags & 1) != 0)
                        {
                            startAngle = 180 - startAngle;
                            arcAngle = -arcAngle;
                        }

                        if ((flags & 2) != 0)
                        {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }

                        if ((flags & 4) != 0)
                        {
                            startAngle -= 90;
                        }

                        if (this.moduleTypes[module] == 3)
                        {
                            GameCanvas.drawArc(graphics, x, y, width, height, startAngle, arcAngle);
                            break;
                        }

                        GameCanvas.fillArc(graphics, x, y, width, height, startAngle, arcAngle);
                    }

                    return;
                }

                case 6:
                case 7:
                {
                    int index = this.findShapeParams(module);

                    if (index != -1)
                    {
                        int dx1 = this.shapeParams[index];
                        int dy1 = this.shapeParams[index + 1];
                        int dx2 = this.shapeParams[index + 2];
                        int dy2 = this.shapeParams[index + 3];

                        if ((flags & 1) != 0)
                        {
                            dx1 = -dx1;
                            dx2 = -dx2;
                            x += GameCanvas.abs(dx1) > GameCanvas.abs(dx2) ? GameCanvas.abs(dx1) : GameCanvas.abs(dx2);
                        }

                        if ((flags & 2) != 0)
                        {
                            dy1 = -dy1;
                            dy2 = -dy2;
                            y += GameCanvas.abs(dy1) > GameCanvas.abs(dy2) ? GameCanvas.abs(dy1) : GameCanvas.abs(dy2);
                        }

                        if ((flags & 4) != 0)
                        {
                            int maxDy = GameCanvas.abs(dy1) > GameCanvas.abs(dy2) ? GameCanvas.abs(dy1) : GameCanvas.abs(dy2);
                            int relativeY = y - startY;
                            y = startY + (x - startX);
                            x = startX - relativeY + maxDy;
                            int swap1 = dx1;
                            dx1 = -dy1;
                            dy1 = swap1;
                            int swap2 = dx2;
                            dx2 = -dy2;
                            dy2 = swap2;
                        }

                        if (this.moduleTypes[module] == 6)
                        {
                            GameCanvas.drawLine(graphics, x, y, x + dx1, y + dy1);
                            GameCanvas.drawLine(graphics, x + dx1, y + dy1, x + dx2, y + dy2);
                            GameCanvas.drawLine(graphics, x, y, x + dx2, y + dy2);
                            break;
                        }

                        GameCanvas.fillTriangle(graphics, x, y, x + dx1, y + dy1, x + dx2, y + dy2);
                    }

                    return;
                }

                case 8:
                {
                    int x1 = x;
                    int x2 = x + width;
                    int y1 = y;
                    int y2 = y + height;

                    if ((flags & 1) != 0)
                    {
                        x1 = x2;
                        x2 = startX;
                    }

                    if ((flags & 2) != 0)
                    {
                        y1 = y2;
                        y2 = startY;
                    }

                    if ((flags & 4) != 0)
                    {
                        int swap = x1;
                        x1 = x2;
                        x2 = swap;
                    }

                    GameCanvas.drawLine(graphics, x1, y1, x2, y2);
                    return;
                }

                case 9:
                {
                    int index = this.findShapeParams(module);

                    if (index != -1)
                    {
                        int color1 = this.moduleColors[module];
                        int color2 = this.shapeParams[index] & 0xffff | this.shapeParams[index + 1] << 16 & ~0xffff;
                        short direction = this.shapeParams[index + 2];
                        int gradientWidth = width;
                        int gradientHeight = height;

                        if ((flags & 1) != 0 && direction < 2)
                        {
                            int swap = color1;
                            color1 = color2;
                            color2 = swap;
                        }

                        if ((flags & 2) != 0 && direction > 1)
                        {
                            int swap = color1;
                            color1 = color2;
                            color2 = swap;
                        }

                        int mode;

                        if (direction == 0)
                        {
                            mode = 4;
                        }
                        else if (direction == 1)
                        {
                            mode = 8;
                        }
                        else if (direction == 2)
                        {
                            mode = 16;
                        }
                        else
                        {
                            mode = 32;
                        }

                        if ((flags & 4) != 0)
                        {
                            if (mode == 4)
                            {
                                mode = 16;
                            }
                            else if (mode == 8)
                            {
                                mode = 32;
                            }
                            else if (mode == 16)
                            {
                                mode = 8;
                            }
                            else if (mode == 32)
                            {
                                mode = 4;
                            }
                        }

                        GameCanvas.fillGradient(graphics, x, y, gradientWidth, gradientHeight, color1, color2, mode);
                    }

                    break;
                }

                default:
                    break;
            }

            return;
        }

        if (Config.MEASURE_BOUNDS && boundsMode == 1)
        {
            if (Config.SHAPE_MODULES && this.getModuleType(module) == 5)
            {
                x -= width >> 1;
                y -= height >> 1;
            }

            if (x < boundsMinX)
            {
                boundsMinX = x;
            }

            if (y < boundsMinY)
            {
                boundsMinY = y;
            }

            if (x + width > boundsMaxX)
            {
                boundsMaxX = x + width;
            }

            if (y + height > boundsMaxY)
            {
                boundsMaxY = y + height;
            }

            return;
        }

        if (width > 0 && height > 0)
        {
            if (GameCanvas.isCullingEnabled(graphics) && !isVisible(graphics, x, y, width, height))
            {
                return;
            }

            int[] pixels = null;
            Image image = null;

            if (Config.LOAD_IMAGE_DATA && (!Config.CHECK_SPRITE_FLAGS || (this.spriteFlags & 0x1000008) != 0))
            {
                if (this.cachedImages != null && this.cachedImages[this.currentPalette] != null)
                {
                    image = this.cachedImages[this.currentPalette][module];
                }

                if (this.cachedPixels != null && this.cachedPixels[this.currentPalette] != null)
                {
                    pixels = this.cachedPixels[this.currentPalette][module];
                }

                boolean alpha = this.hasAlpha;

                if (Config.CACHE_RGB || Config.CACHE_RGB_OPTIONAL && (this.cacheFlags & 1) != 0)
                {
                    if (pixels == null)
                    {
                        pixels = this.decodeModule(module);
                    }

                    if (GameCanvas.effectsEnabled && GameCanvas.getEffect() != 0)
                    {
                        pixels = GameCanvas.applyEffect(graphics, pixels, x, y, srcWidth, srcHeight, flags, alpha, this.hasTranslucency);

                        if (pixels == null)
                        {
                            return;
                        }

                        alpha = GameCanvas.effectAlpha;
                        width = GameCanvas.effectWidth;
                        height = GameCanvas.effectHeight;
                        flags = 0;
                        srcWidth = width;
                        srcHeight = height;
                    }

                    if (pixels != null)
                    {
                        GameCanvas.drawRgbWithPalette(graphics, pixels, 0, srcWidth, x, y, srcWidth, srcHeight, alpha, alpha, flags, this.defaultPalette, true);
                    }

                    return;
                }

                if (image == null)
                {
                    int[] data = pixels;

                    if (pixels == null)
                    {
                        data = this.decodeModule(module);
                    }

                    if (data == null)
                    {
                        return;
                    }

                    if (Config.DRAW_RGB_ONLY || GameCanvas.effectsEnabled && GameCanvas.getEffect() != 0)
                    {
                        if (GameCanvas.effectsEnabled && GameCanvas.getEffect() != 0)
                        {
                            data = GameCanvas.applyEffect(graphics, data, x, y, srcWidth, srcHeight, flags, alpha, this.hasTranslucency);

                            if (data == null)
                            {
                                return;
                            }

                            alpha = GameCanvas.effectAlpha;
                            flags = 0;
                            srcWidth = GameCanvas.effectWidth;
                            srcHeight = GameCanvas.effectHeight;
                        }

                        GameCanvas.drawRgbTransformed(graphics, data, 0, srcWidth, x, y, srcWidth, srcHeight, alpha, alpha, flags);
                        return;
                    }

                    if ((flags & 4) != 0)
                    {
                        image = GameCanvas.createImage(data, height, width, this.hasAlpha);
                    }
                    else
                    {
                        image = GameCanvas.createImage(data, width, height, this.hasAlpha);
                    }
                }

                if (GameCanvas.effectsEnabled && GameCanvas.getEffect() != 0)
                {
                    int[] processed = GameCanvas.applyImageEffect(graphics, image, x, y, srcWidth, srcHeight, flags, alpha, this.hasTranslucency);

                    if (processed == null)
                    {
                        return;
                    }

                    boolean processedAlpha = GameCanvas.effectAlpha;
                    int processedWidth = GameCanvas.effectWidth;
                    int processedHeight = GameCanvas.effectHeight;
                    GameCanvas.drawRgb(graphics, processed, 0, processedWidth, x, y, processedWidth, processedHeight, processedAlpha);
                    return;
                }

                int imageWidth = this.getModuleWidth(module);
                int imageHeight = this.getModuleHeight(module);

                if (image != null)
                {
                    if (transformMap[flags & 7] == 0)
                    {
                        graphics.drawImage(image, x, y, 0);
                        return;
                    }

                    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, transformMap[flags & 7], x, y, 0);
                }
            }
        }
    }

    private int[] decodeModule(int module)
    {
        if (Config.DECODE_TO_RGB && this.hasModuleData(module))
        {
            if (this.decodeImage(this.imageData, this.getModuleDataOffset(module), this.getModuleWidth(module), this.getModuleHeight(module)))
            {
                return pixelBuffer;
            }
        }

        return null;
    }

    private boolean decodeImage(byte[] srcData, int srcOffset, int width, int height)
    {
        int out = 0;
        int size = width * height;

        if (Config.DECODE_TO_RGB)
        {
            if (pixelBuffer == null)
            {
                pixelBuffer = new int[Config.PIXEL_BUFFER_SIZE];
            }
        }
        else if (indexBuffer == null)
        {
            indexBuffer = new byte[Config.PIXEL_BUFFER_SIZE];
        }

        int[] palette = null;

        if (Config.DECODE_TO_RGB)
        {
            if (this.palettes == null)
            {
                return false;
            }

            palette = this.palettes[this.currentPalette];

            if (palette == null)
            {
                return false;
            }
        }

        int color = 0;
        byte index = 0;

        if (Config.FORMAT_RLE_PACKED && this.encoding == 25840)
        {
            // each byte holds a color index in the low bits and a repeat count in the high bits
            while (out < size)
            {
                int value = srcData[srcOffset++] & 0xff;

                if (Config.DECODE_TO_RGB)
                {
                    color = palette[value & this.colorMask];
                }
                else
                {
                    index = (byte)(value & this.colorMask);
                }

                int run = value >> this.colorBits;

                while (run-- >= 0)
                {
                    if (Config.DECODE_TO_RGB)
                    {
                        pixelBuffer[out++] = color;
                    }
                    else
                    {
                        indexBuffer[out++] = index;
                    }
                }
            }
        }
        else if (Config.FORMAT_RLE && this.encoding == 10225)
        {
            // values above 127 are a run length followed by the color index
            while (out < size)
            {
                int value = srcData[srcOffset++] & 0xff;

                if (value > 127)
                {
                    int colorIndex = srcData[srcOffset++] & 0xff;

                    if (Config.DECODE_TO_RGB)
                    {
                        color = palette[colorIndex];
                    }
                    else
                    {
                        index = (byte)colorIndex;
                    }

                    value -= 128;

                    while (value-- > 0)
                    {
                        if (Config.DECODE_TO_RGB)
                        {
                            pixelBuffer[out++] = color;
                        }
                        else
                        {
                            indexBuffer[out++] = index;
                        }
                    }
                }
                else if (Config.DECODE_TO_RGB)
                {
                    pixelBuffer[out++] = palette[value];
                }
                else
                {
                    indexBuffer[out++] = (byte)value;
                }
            }
        }
        else if (Config.FORMAT_I16 && this.encoding == 5632)
        {
            // two 4-bit color indices per byte
            int pairs = (size + ((size & 1) == 0 ? 0 : 2)) >> 1;

            while (--pairs >= 0)
            {
                byte value = srcData[srcOffset++];

                if (Config.DECODE_TO_RGB)
                {
                    pixelBuffer[out++] = palette[value >> 4 & 0xf];
                    pixelBuffer[out++] = palette[value & 0xf];
                }
                else
                {
                    indexBuffer[out++] = (byte)(value >> 4 & 0xf);
                    indexBuffer[out++] = (byte)(value & 0xf);
                }
            }
        }
        else if (Config.FORMAT_I256 && this.encoding == 22018)
        {
            while (--size >= 0)
            {
                if (Config.DECODE_TO_RGB)
                {
                    pixelBuffer[out++] = palette[srcData[srcOffset++] & 0xff];
                }
                else
                {
                    indexBuffer[out++] = srcData[srcOffset++];
                }
            }
        }

        return true;
    }

    public final void setCharTable(int[] dataArray)
    {
        if (Config.FONT_CHAR_TABLE && Config.FONT_HASH_TABLE)
        {
            this.charTableSize = dataArray[0];
            this.charTable = new int[this.charTableSize][];
            int pos = 1;

            for (int slot = 0; slot < this.charTableSize; ++slot)
            {
                this.charTable[slot] = new int[2];
                this.charTable[slot][0] = dataArray[pos++];
                this.charTable[slot][1] = dataArray[pos++];
            }

            // remaining entries extend hash slots that hold more than one character
            int dataPos = pos;

            while (dataPos < dataArray.length)
            {
                int slot = dataArray[dataPos++];
                int extra = dataArray[dataPos++];
                int[] entry = new int[(extra << 1) + 2];
                entry[0] = this.charTable[slot][0];
                entry[1] = this.charTable[slot][1];

                for (int i = 0; i < extra; ++i)
                {
                    entry[(i << 1) + 2] = dataArray[dataPos++];
                    entry[(i << 1) + 3] = dataArray[dataPos++];
                }

                this.charTable[slot] = entry;
            }

            this.baselineOffset = -this.getFrameModuleY(0, 0);
            int bottom = this.getFrameModuleY(0, 1);
            this.fontHeight = this.baselineOffset + bottom;

            if (Config.FONT_CHAR_TABLE)
            {
                this.lineSpacing = this.getFrameModuleY(0, 2) - this.getFrameModuleY(0, 1);
            }
            else
            {
                this.lineSpacing = this.getModuleHeight(0) >> 1;
            }

            if (Config.FONT_CHAR_TABLE)
            {
                this.spaceWidth = this.getFrameModuleX(this.getCharIndex(32), 0);
                return;
            }

            this.spaceWidth = this.getModuleWidth(0);
        }
    }

    private int getCharIndex(int ch)
    {
        if (Config.FONT_HASH_TABLE)
        {
            if (this.charTable == null)
            {
                return 0;
            }

            if (Config.FONT_HASH_TABLE)
            {
                int slot = ch % this.charTableSize;

                if (this.charTable[slot][0] == ch)
                {
                    return this.charTable[slot][1];
                }

                int i = 2;
                int length = this.charTable[slot].length;

                while (i < length && this.charTable[slot][i] != ch)
                {
                    i += 2;
                }

                if (i >= length)
                {
                    return 1;
                }

                return this.charTable[slot][i + 1];
            }

            if (((short[])null)[0] == ch)
            {
                return ((short[])null)[1];
            }

            int i = 2;
            int length = ((Object[])null).length;

            while (i < length && ((short[])null)[i] != ch)
            {
                i += 2;
            }

            if (i >= length)
            {
                return 1;
            }

            return ((short[])null)[i + 1];
        }

        return 0;
    }

    final int getLeading()
    {
        return this.lineSpacing;
    }

    public final void setLeading(int leading)
    {
        this.lineSpacing = leading;
    }

    // extra pixels added after each character
    public final void setSpacing(int spacing)
    {
        this.charSpacing = spacing;
    }

    final int getLineHeight()
    {
        if (Config.FONT_CHAR_TABLE)
        {
            return this.fontHeight;
        }

        return this.moduleHeight[0] & 0xff;
    }

    final int getFontHeight()
    {
        return this.fontHeight;
    }

    private static final int getLineEnd(short[] page, int idx)
    {
        return page[(idx << 1) + 1];
    }

    private static final int getLineWidth(short[] page, int idx)
    {
        return page[(idx << 1) + 2];
    }

    // splits the text into lines; element 0 is the line count, then (end index, width) pairs
    public final short[] wrapText(String text, int maxWidth, int options)
    {
        if (lineBreaks == null)
        {
            lineBreaks = new short[Config.MAX_LINE_BREAKS];
        }

        int length = text.length();
        short lineWidth = 0;
        short count = 1;
        short lastSpace = 0;
        boolean boldAtSpace = this.bold;
        boolean canBreak = false;
        short wordWidth = 0;
        boolean boldNow = this.bold;

        for (int i = 0; i < length; ++i)
        {
            char ch = text.charAt(i);

            if (ch == ' ')
            {
                lineWidth += this.spaceWidth;
                lastSpace = (short)i;
                boldAtSpace = boldNow;
                canBreak = true;
                wordWidth = 0;

                if (lineWidth > maxWidth)
                {
                    canBreak = false;

                    for (int j = lastSpace; j >= 0 && text.charAt(j) == ' '; --j)
                    {
                        lineWidth -= this.spaceWidth;
                    }

                    while (lastSpace < length && text.charAt(lastSpace) == ' ')
                    {
                        ++lastSpace;
                    }

                    i = --lastSpace;
                    boldNow = boldAtSpace;
                    lineBreaks[count++] = (short)(lastSpace + 1);
                    lineBreaks[count++] = lineWidth;
                    lineWidth = 0;
                }
            }
            else if (Config.TEXT_ESCAPES && ch == '\\')
            {
                ++i;

                if (text.charAt(i) == '^')
                {
                    boldNow = !boldNow;
                }
            }
            else if (ch == '\n')
            {
                lineBreaks[count++] = (short)i;
                lineBreaks[count++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
            }
            else
            {
                int index;

                if (ch < ' ')
                {
                    if (ch == '\u0001')
                    {
                        ++i;
                        continue;
                    }

                    if (ch != '\u0002')
                    {
                        continue;
                    }

                    ++i;
                    index = text.charAt(i);
                }
                else if (Config.FONT_CHAR_TABLE)
                {
                    index = this.getCharIndex(ch);
                }
                else
                {
                    index = this.charMap[ch] & 0xff;
                }

                int charWidth;

                if (Config.FONT_CHAR_TABLE)
                {
                    if (index >= (this.frameModuleCount == null ? 0 : this.frameModuleCount.length))
                    {
                        index = 0;
                    }

                    charWidth = this.getCharWidth(index) + this.charSpacing;
                }
                else
                {
                    if (index >= this.getFrameModuleCount(0))
                    {
                        index = 0;
                    }

                    charWidth = this.getCharWidth(index) + this.charSpacing;
                }

                if (boldNow)
                {
                    ++charWidth;
                }

                wordWidth += charWidth;
                lineWidth += charWidth;

                if (lineWidth > maxWidth && canBreak)
                {
                    canBreak = false;

                    for (int j = lastSpace; j >= 0 && text.charAt(j) == ' '; --j)
                    {
                        lineWidth -= this.spaceWidth;
                    }

                    lineBreaks[count++] = (short)(lastSpace + 1);
                    lineBreaks[count++] = (short)(lineWidth - wordWidth);
                    lineWidth = 0;
                    i = lastSpace;
                    boldNow = boldAtSpace;
                }
            }
        }

        lineBreaks[count++] = (short)length;
        lineBreaks[count++] = lineWidth;
        lineBreaks[0] = (short)(count / 2);
        return lineBreaks;
    }

    public final void drawWrapped(Graphics graphics, String text, short[] page, int x, int y, int firstLine, int lineCount, int anchor)
    {
        int reverse = 0;
        short totalLines = page[0];
        int height = this.fontHeight;

        if (lineCount == -1)
        {
            lineCount = totalLines;
        }

        if (firstLine + lineCount > totalLines)
        {
            lineCount = totalLines - firstLine;
        }

        int lineStep = this.lineSpacing + height;

        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= lineStep * (lineCount - 1);
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= lineStep * (lineCount - 1) >> 1;
        }

        savedPalette = this.currentPalette;
        int clipY = GameCanvas.getClipY(graphics);
        int clipBottom = clipY + GameCanvas.getClipHeight(graphics);
        int top = clipY - lineStep;
        int bottom = clipBottom + lineStep;
        int drawn = 0;

        if (reverse != 0)
        {
            for (int line = totalLines - 1; line >= firstLine && drawn <= lineCount - 1; --line, ++drawn)
            {
                textStart = line > 0 ? getLineEnd(page, line - 1) : 0;
                textEnd = getLineEnd(page, line);

                if (textStart < text.length() && text.charAt(textStart) == '\n')
                {
                    ++textStart;
                }

                int lineX = x;
                int lineY = y + drawn * lineStep;

                if (lineY >= top)
                {
                    if (lineY > bottom)
                    {
                        break;
                    }

                    if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.RIGHT | Graphics.HCENTER)) != 0)
                    {
                        if ((anchor & Graphics.RIGHT) != 0)
                        {
                            lineX = x - getLineWidth(page, line);
                        }
                        else if ((anchor & Graphics.HCENTER) != 0)
                        {
                            lineX = x - (getLineWidth(page, line) >> 1);
                        }

                        if ((anchor & Graphics.BOTTOM) != 0)
                        {
                            if (Config.FONT_CHAR_TABLE)
                            {
                                lineY -= this.fontHeight;
                            }
                            else
                            {
                                lineY -= this.getModuleHeight(1);
                            }
                        }
                        else if ((anchor & Graphics.VCENTER) != 0)
                        {
                            if (Config.FONT_CHAR_TABLE)
                            {
                                lineY -= this.fontHeight >> 1;
                            }
                            else
                            {
                                lineY -= this.getModuleHeight(1) >> 1;
                            }
                        }
                    }

                    this.drawTextImpl(graphics, text, lineX, lineY, 0, false);
                }
            }
        }
        else
        {
            for (int line = firstLine; line < totalLines && drawn <= lineCount - 1; ++line, ++drawn)
            {
                textStart = line > 0 ? getLineEnd(page, line - 1) : 0;
                textEnd = getLineEnd(page, line);

                if (textStart < text.length() && text.charAt(textStart) == '\n')
                {
                    ++textStart;
                }

                int lineX = x;
                int lineY = y + drawn * lineStep;

                if (lineY >= top)
                {
                    if (lineY > bottom)
                    {
                        break;
                    }

                    if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.RIGHT | Graphics.HCENTER)) != 0)
                    {
                        if ((anchor & Graphics.RIGHT) != 0)
                        {
                            lineX = x - getLineWidth(page, line);
                        }
                        else if ((anchor & Graphics.HCENTER) != 0)
                        {
                            lineX = x - (getLineWidth(page, line) >> 1);
                        }

                        if ((anchor & Graphics.BOTTOM) != 0)
                        {
                            if (Config.FONT_CHAR_TABLE)
                            {
                                lineY -= this.fontHeight;
                            }
                            else
                            {
                                lineY -= this.getModuleHeight(1);
                            }
                        }
                        else if ((anchor & Graphics.VCENTER) != 0)
                        {
                            if (Config.FONT_CHAR_TABLE)
                            {
                                lineY -= this.fontHeight >> 1;
                            }
                            else
                            {
                                lineY -= this.getModuleHeight(1) >> 1;
                            }
                        }
                    }

                    this.drawTextImpl(graphics, text, lineX, lineY, 0, false);
                }
            }
        }

        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        this.currentPalette = savedPalette;
    }

    public final void measureText(String text)
    {
        this.measureChars(text, null);
    }

    private void measureChars(String text, char[] charArray)
    {
        if (text == null && charArray == null)
        {
            return;
        }

        textWidth = 0;
        textHeight = this.fontHeight;
        int lineWidth = 0;
        boolean isString = text != null;
        int start = textStart >= 0 ? textStart : 0;
        int end;

        if (isString)
        {
            end = textEnd >= 0 ? textEnd : text.length();
        }
        else
        {
            end = textEnd >= 0 ? textEnd : charArray.length;
        }

        boolean boldNow = this.bold;

        for (int i = start; i < end; ++i)
        {
            char ch = isString ? text.charAt(i) : charArray[i];

            if (Config.TEXT_ESCAPES && ch == '\\')
            {
                ++i;

                if ((isString ? text.charAt(i) : charArray[i]) == '^')
                {
                    boldNow = !boldNow;
                }
            }
            else
            {
                int index;

                if (ch > ' ')
                {
                    index = Config.FONT_CHAR_TABLE ? this.getCharIndex(ch) : this.charMap[ch] & 0xff;
                }
                else
                {
                    if (ch == ' ')
                    {
                        lineWidth += this.spaceWidth;
                        continue;
                    }

                    if (ch == ' ')
                    {
                        lineWidth += this.spaceWidth;
                        continue;
                    }

                    if (ch == '\n')
                    {
                        if (lineWidth > textWidth)
                        {
                            textWidth = lineWidth;
                        }

                        lineWidth = 0;
                        textHeight = textHeight + (this.lineSpacing + this.fontHeight);
                        continue;
                    }

                    if (ch == '\u0001')
                    {
                        ++i;
                        continue;
                    }

                    if (ch != '\u0002')
                    {
                        continue;
                    }

                    ++i;
                    index = isString ? text.charAt(i) : charArray[i];
                }

                lineWidth += this.getCharWidth(index) + this.charSpacing;

                if (boldNow)
                {
                    ++lineWidth;
                }
            }
        }

        if (lineWidth > textWidth)
        {
            textWidth = lineWidth;
        }

        if (Config.FONT_CHAR_TABLE)
        {
            if (textWidth > 0)
            {
                textWidth -= this.charSpacing;
            }
        }
        else if (textWidth > 0)
        {
            textWidth -= this.charSpacing;
        }
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int anchor)
    {
        this.drawTextImpl(graphics, text, x, y, anchor, true);
    }

    private void drawTextImpl(Graphics graphics, String text, int x, int y, int anchor, boolean restorePalette)
    {
        if (text != null)
        {
            int lineY;

            if (Config.FONT_CHAR_TABLE)
            {
                lineY = y + this.baselineOffset;
            }
            else
            {
                lineY = y - this.frameModuleY[0];
            }

            boolean isString = text != null;
            this.measureChars(text, null);

            if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.RIGHT | Graphics.HCENTER)) != 0)
            {
                if ((anchor & Graphics.RIGHT) != 0)
                {
                    x -= textWidth;
                }
                else if ((anchor & Graphics.HCENTER) != 0)
                {
                    x -= textWidth >> 1;
                }

                if ((anchor & Graphics.BOTTOM) != 0)
                {
                    lineY -= textHeight;
                }
                else if ((anchor & Graphics.VCENTER) != 0)
                {
                    lineY -= textHeight >> 1;
                }
            }

            int cx = x;
            int cy = lineY;

            if (restorePalette)
            {
                savedPalette = this.currentPalette;
            }

            int start = textStart >= 0 ? textStart : 0;
            int end;

            if (isString)
            {
                end = textEnd >= 0 ? textEnd : text.length();
            }
            else
            {
                end = textEnd >= 0 ? textEnd : ((Object[])null).length;
            }

            if (textLimit >= 0 && end > textLimit)
            {
                end = textLimit;
            }

            for (int i = start; i < end; ++i)
            {
                char ch = isString ? text.charAt(i) : ((char[])null)[i];

                if (Config.TEXT_ESCAPES && ch == '\\')
                {
                    ++i;
                    char escape = isString ? text.charAt(i) : ((char[])null)[i];

                    if (escape == '_')
                    {
                        this.underline = !this.underline;
                    }
                    else if (escape == '^')
                    {
                        this.bold = !this.bold;
                    }
                    else
                    {
                        this.selectPalette((escape & 0xff) - 48);
                    }
                }
                else
                {
                    int index;

                    if (ch > ' ')
                    {
                        index = Config.FONT_CHAR_TABLE ? this.getCharIndex(ch) : this.charMap[ch] & 0xff;
                    }
                    else
                    {
                        if (ch == ' ')
                        {
                            if (this.underline)
                            {
                                if (Config.FONT_CHAR_TABLE)
                                {
                                    int underscore = this.getCharIndex(95);
                                    this.drawFrameSimple(graphics, underscore, cx + (this.spaceWidth - this.getCharWidth(underscore) >> 1), cy, 0);
                                }
                                else
                                {
                                    int underscore = this.charMap[95] & 0xff;
                                    this.drawFrameModule(graphics, 0, underscore, cx + (this.spaceWidth - this.getCharWidth(underscore) >> 1), cy, 0, 0, 0);
                                }
                            }

                            cx += this.spaceWidth;
                            continue;
                        }

                        if (ch == '\n')
                        {
                            cx = x;
                            cy += this.lineSpacing + this.fontHeight;
                            continue;
                        }

                        if (ch == '\u0001')
                        {
                            ++i;
                            char palette = isString ? text.charAt(i) : ((char[])null)[i];

                            if (palette < this.paletteCount)
                            {
                                this.selectPalette(palette);
                            }

                            if (palette == '\u00ff')
                            {
                                this.currentPalette = savedPalette;
                            }

                            continue;
                        }

                        if (ch != '\u0002')
                        {
                            continue;
                        }

                        ++i;
                        index = isString ? text.charAt(i) : ((char[])null)[i];
                    }

                    if (Config.FONT_CHAR_TABLE)
                    {
                        this.drawFrameSimple(graphics, index, cx, cy, 0);

                        if (this.underline)
                        {
                            int underscore = this.getCharIndex(95);
                            this.drawFrameSimple(graphics, underscore, cx + (this.getCharWidth(index) - this.getCharWidth(underscore) >> 1), cy, 0);
                        }

                        if (this.bold)
                        {
                            ++cx;
                            this.drawFrameSimple(graphics, index, cx, cy, 0);
                        }

                        cx += this.getCharWidth(index) + this.charSpacing;
                    }
                    else
                    {
                        if (this.underline)
                        {
                            int underscore = this.charMap[95] & 0xff;
                            this.drawFrameModule(graphics, 0, underscore, cx + (this.getCharWidth(index) - this.getCharWidth(underscore) >> 1), cy, 0, 0, 0);
                        }

                        this.drawFrameModule(graphics, 0, index, cx, cy, 0, 0, 0);
                        cx += this.getCharWidth(index) + this.charSpacing;
                    }
                }
            }

            if (restorePalette)
            {
                this.currentPalette = savedPalette;
            }
        }
    }

    private final int getCharWidth(int index)
    {
        if (Config.FONT_CHAR_TABLE)
        {
            return this.getFrameModuleX(index, 0);
        }

        int module;

        if (Config.SHORT_MODULE_IDS && (this.spriteFlags & 0x100000) != 0)
        {
            module = this.frameModuleIdsShort[index];
        }
        else
        {
            module = this.frameModuleIds[index] & 0xff;
        }

        if (module >= this.moduleCount)
        {
            return 0;
        }

        return this.getModuleWidth(module) - this.frameModuleX[index];
    }

    public final void selectPalette(int palette)
    {
        if (palette < this.paletteCount && palette >= 0)
        {
            this.currentPalette = palette;
        }
    }

    private static int readShorts(byte[] src, int index, short[] dst, int dstOffset, int len, boolean isByte)
    {
        for (int i = 0; i < len; ++i)
        {
            dst[i] = isByte ? src[index++] : (short)((src[index++] & 0xff) + ((src[index++] & 0xff) << 8));
        }

        return index;
    }

    static final int[] transformPixels(int[] source, int width, int height, int transform)
    {
        int[] dstOverride = null;

        if ((transform & 7) == 0)
        {
            return source;
        }

        int[] target;

        if (dstOverride != null)
        {
            target = dstOverride;
        }
        else
        {
            target = getPixelBuffer(source);
        }

        int trgIdx = 0;
        int srcIdx = 0;

        switch (transform & 7)
        {
            case 1:
            {
                int dst = width * height;
                int src = width * (height - 1);
                int row = height;

                while (--row >= 0)
                {
                    int col = width;

                    while (--col >= 0)
                    {
                        dst--;
                        target[dst] = source[src++];
                    }

                    src -= width << 1;
                }

                break;
            }

            case 2:
            {
                int dst = (height - 1) * width;
                int row = height;

                while (--row >= 0)
                {
                    System.arraycopy(source, srcIdx, target, dst, width);
                    dst -= width;
                    srcIdx += width;
                }

                break;
            }

            case 3:
            {
                int src = width * height - 1;

                while (src >= 0)
                {
                    target[trgIdx++] = source[src--];
                }

                break;
            }

            case 4:
            {
                int dst = width * height;
                int row = height;

                while (--row >= 0)
                {
                    int src = row;
                    int col = width;

                    while (--col >= 0)
                    {
                        dst--;
                        target[dst] = source[src];
                        src += height;
                    }
                }

                break;
            }

            case 5:
            {
                int dst = width * height;
                int row = height;

                while (--row >= 0)
                {
                    int src = height - 1 - row;
                    int col = width;

                    while (--col >= 0)
                    {
                        dst--;
                        target[dst] = source[src];
                        src += height;
                    }
                }

                break;
            }

            case 6:
            {
                int dst = width * height;
                int rowStart = dst - 1;
                int row = height;

                while (--row >= 0)
                {
                    int src = rowStart--;
                    int col = width;

                    while (--col >= 0)
                    {
                        dst--;
                        target[dst] = source[src];
                        src -= height;
                    }
                }

                break;
            }

            case 7:
            {
                int dst = width * height;
                int rowStart = dst - height;
                int row = height;

                while (--row >= 0)
                {
                    int src = rowStart++;
                    int col = width;

                    while (--col >= 0)
                    {
                        dst--;
                        target[dst] = source[src];
                        src -= height;
                    }
                }

                break;
            }

            default:
                break;
        }

        return target;
    }

    static final int[] getTransformBuffer(int[] source, int width, int height)
    {
        return getPixelBuffer(source);
    }
}

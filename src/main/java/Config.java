/**
 * The project's compile-time switches for Sprite. They are static final, so the branches they
 * turn off are folded away. With these values Sprite.load accepts (all values little-endian):
 * - sprite flags 0x01001000 (image data, no frame bboxes); also 0x80 (u32 module data sizes),
 *   0x400 (16-bit rects and bboxes), stored bboxes (0x1000 clear, skipped), 0x8000 frame rects,
 *   0x100000 u16 module ids and 0x4 (image-id byte after module kind 0). Not flag 0x2: module
 *   x,y bytes are never read (LOAD_MODULE_POSITIONS is off). Without 0x1000000 nothing draws.
 * - module kinds 0 (image) and the shapes FF rect, FE fill, FD marker, FC arc, FB fill arc,
 *   FA/F9 triangle, F8 line, F7 gradient;
 * - part flags 1 flip x, 2 flip y, 4 rotate 90, 0x10 hyper frame, 0xC0 module id bits 8-9;
 *   anim-frame flags 0xC0 frame id bits 8-9; flips mirror about the frame origin;
 * - pixel formats 0x4444 (ARGB4444) and 0x5515 (ARGB1555); at most MAX_PALETTES palettes,
 *   0 colours means 256;
 * - encodings 0x5602 (I256), 0x1600 (I16), 0x27F1 (RLE) and 0x64F0 (packed RLE);
 * - modules up to PIXEL_BUFFER_SIZE - 1 pixels; module data under 32768 bytes unless flag 0x80;
 * - fonts with a hash char table (setCharTable), text escapes \^ \_ \0..\9, and up to
 *   (MAX_LINE_BREAKS - 1) / 2 wrapped lines.
 * Modules are decoded to ARGB, cached as Images and drawn with drawImage/drawRegion.
 */
final class Config
{
    // The full-screen canvas the code draws on
    static final int SCREEN_WIDTH = 176;
    static final int SCREEN_HEIGHT = 208;

    // Every module starts with a kind byte (image or shape)
    static final boolean SHAPE_MODULES = true;
    // Module x,y bytes (flag 0x2) are not in the data
    static final boolean LOAD_MODULE_POSITIONS = false;
    // Sprite flags decide what is stored and drawn
    static final boolean CHECK_SPRITE_FLAGS = true;
    // u16 module ids when flag 0x100000 is set
    static final boolean SHORT_MODULE_IDS = true;
    // Frame rects when flag 0x8000 is set
    static final boolean FRAME_RECTS = true;
    static final boolean LOAD_IMAGE_DATA = true;

    // Palette formats and pixel encodings
    static final boolean PIXEL_FORMAT_4444 = true;
    static final boolean PIXEL_FORMAT_1555 = true;
    static final boolean FORMAT_I256 = true;
    static final boolean FORMAT_I16 = true;
    static final boolean FORMAT_RLE = true;
    static final boolean FORMAT_RLE_PACKED = true;

    // Modules are decoded to ARGB pixels and cached as Images (plain MIDP drawImage/drawRegion)
    static final boolean DECODE_TO_RGB = true;
    static final boolean CACHE_RGB = false;
    static final boolean CACHE_RGB_OPTIONAL = false;
    static final boolean DRAW_RGB_ONLY = false;

    // Module remapping has no setter: off
    static final boolean MODULE_MAPPINGS = false;
    static final int MAX_MODULE_MAPPINGS = 8;

    // Part flag 0x10 draws a frame; flags 0xC0 give id bits 8-9
    static final boolean HYPER_FRAMES = true;
    static final boolean LONG_FRAME_MODULE_IDS = true;
    static final boolean LONG_ANIM_FRAME_IDS = true;
    // Flips mirror a frame about its origin (callers add the width back)
    static final boolean FLIP_OFFSETS = true;
    // Bounds mode measures instead of drawing
    static final boolean MEASURE_BOUNDS = true;
    // int offsets into the image data (more than 64 KB allowed)
    static final boolean SHORT_DATA_OFFSETS = false;

    // Shared decode buffer: more than the largest module (255 x 255)
    static final int PIXEL_BUFFER_SIZE = 65536;
    // 0 gives the spare buffer the size of the first
    static final int SPARE_PIXEL_BUFFER_SIZE = 0;
    static final int MAX_PALETTES = 16;
    // [count, (end, width) per line]
    static final int MAX_LINE_BREAKS = 256;

    // Fonts map characters to frames through a hash table
    static final boolean FONT_CHAR_TABLE = true;
    static final boolean FONT_HASH_TABLE = true;
    // \^ bold, \_ underline, \0..\9 palette
    static final boolean TEXT_ESCAPES = true;
}

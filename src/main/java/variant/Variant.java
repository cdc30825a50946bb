/*
 * Groups seven empty final classes under the abstract VariantBase, one per kind of value, such as
 * numeric, text, image or sticker; none declares fields or methods.
 */
package variant;

public interface Variant {

    abstract class VariantBase {
    }

    final class NumericVariant extends VariantBase {
    }

    final class TextVariant extends VariantBase {
    }

    final class BinaryVariant extends VariantBase {
    }

    final class VideoVariant extends VariantBase {
    }

    final class AudioVariant extends VariantBase {
    }

    final class ImageVariant extends VariantBase {
    }

    final class StickerVariant extends VariantBase {
    }
}

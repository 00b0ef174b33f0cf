/*
 * Renders a text label with Java2D into a black, alpha-only image and hands it to the game's
 * texture manager as a dynamic texture that can be drawn into a GUI and released later. create
 * measures the text, draws it with padding, shrinks it to fit the requested box at four times
 * resolution, then copies the pixels into a NativeImage. The manager returns a location under the
 * "mhr_riding_key_label" name. draw places that texture at a quarter of its pixel size, and close
 * passes the same location back to the manager, so each instance should be closed once its label
 * is no longer shown.
 */
package dev.mhr.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

final class RidingKeyLabel implements AutoCloseable {

   /**
    * Pixels per GUI unit: the image may be up to four times the requested box, and draw applies
    * 0.25 scale so the text stays sharp.
    */
   private static final int DENSITY = 4;
   private static final Font FONT = new Font("Dialog", Font.BOLD, 64);

   private final TextureManager manager;
   private final ResourceLocation texture;
   private final int width;
   private final int height;

   private RidingKeyLabel(TextureManager manager, ResourceLocation texture, int width, int height) {
      this.manager = manager;
      this.texture = texture;
      this.width = width;
      this.height = height;
   }

   static RidingKeyLabel create(String label, int maxWidth, int maxHeight) {
      // TextLayout rejects an empty string, so a blank label is replaced with "--" before
      // measuring.
      if (label.isBlank()) {
         label = "--";
      }

      // A 1x1 scratch image exists only to get a font render context with the same hints as the
      // real drawing, so the measured bounds match what is drawn.
      BufferedImage measurement = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      Graphics2D measureGraphics = measurement.createGraphics();
      quality(measureGraphics);
      TextLayout layout = new TextLayout(label, FONT, measureGraphics.getFontRenderContext());
      Rectangle bounds = layout.getPixelBounds(measureGraphics.getFontRenderContext(), 0.0f, 0.0f);
      measureGraphics.dispose();

      int padding = 2;
      // Each side gets the padding, and max(1, ...) keeps the image size positive even if the
      // bounds come back empty.
      BufferedImage source = new BufferedImage(Math.max(1, bounds.width + padding * 2), Math.max(1, bounds.height + padding * 2), BufferedImage.TYPE_INT_ARGB);
      Graphics2D drawGraphics = source.createGraphics();
      quality(drawGraphics);
      drawGraphics.setColor(Color.BLACK);
      // Pixel bounds can start left of or above the origin, so drawing at padding minus bounds.x
      // and bounds.y places the ink exactly padding pixels in from the top-left.
      layout.draw(drawGraphics, padding - bounds.x, padding - bounds.y);
      drawGraphics.dispose();

      // Capped at 1 so small text is never enlarged. Example: a 200x70 source with a 20x10 box
      // allows 80x40 pixels, so the scale is min(80/200, 40/70) = 0.4 and the result is 80x28.
      double scale = Math.min(1.0, Math.min((maxWidth * DENSITY) / (double) source.getWidth(), (maxHeight * DENSITY) / (double) source.getHeight()));
      int width = Math.max(1, (int) Math.floor(source.getWidth() * scale));
      int height = Math.max(1, (int) Math.floor(source.getHeight() * scale));
      BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D scaledGraphics = scaled.createGraphics();
      quality(scaledGraphics);
      scaledGraphics.drawImage(source, 0, 0, width, height, null);
      scaledGraphics.dispose();

      NativeImage image = new NativeImage(width, height, true);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            // keep only the alpha channel so the label stays black
            image.m_84988_(x, y, scaled.getRGB(x, y) & ~0xffffff);
         }
      }

      DynamicTexture texture = new DynamicTexture(image);
      TextureManager manager = Minecraft.m_91087_().m_91097_();
      ResourceLocation location = manager.m_118490_("mhr_riding_key_label", texture);
      texture.m_117960_(true, false);
      return new RidingKeyLabel(manager, location, width, height);
   }

   /**
    * The image is DENSITY times larger than the GUI size, so 0.25 scale maps it back. Subtracting
    * width/8 (half of width/4) centres it horizontally on left + 8, and subtracting height/8
    * centres it vertically on top + size/2.
    */
   void draw(GuiGraphics graphics, int left, int top, int size) {
      graphics.m_280168_().m_85836_();
      graphics.m_280168_().m_252880_(left + 8 - width / 8.0f, top + size / 2.0f - height / 8.0f, 0.0f);
      graphics.m_280168_().m_85841_(0.25f, 0.25f, 1.0f);
      graphics.m_280163_(texture, 0, 0, 0.0f, 0.0f, width, height, width, height);
      graphics.m_280168_().m_85849_();
   }

   @Override
   public void close() {
      manager.m_118513_(texture);
   }

   private static void quality(Graphics2D graphics) {
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
   }
}

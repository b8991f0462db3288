/*
 * Extends the game's part renderer with boxes that keep their own copies of size, delta, mirroring
 * and texture layout. createBox builds such a box from the renderer's texture offset
 * (field_78803_o, field_78813_p) and texture size (field_78801_a, field_78799_b) but does not add
 * it, and addBox appends it to the inherited list field_78804_l. Each box ends construction with
 * update(), which rebuilds its six faces from the copied fields.
 */
package com.galvomex.fantasy.client.renderer;

import it.unimi.dsi.fastutil.objects.ObjectList;

import net.minecraft.client.renderer.model.Model;
import net.minecraft.util.Direction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class ModelRenderer extends net.minecraft.client.renderer.model.ModelRenderer {

    public ModelRenderer(Model model) {
        super(model);
    }

    public ModelRenderer(Model model, int texOffX, int texOffY) {
        super(model, texOffX, texOffY);
    }

    public ModelRenderer(int textureWidthIn, int textureHeightIn, int textureOffsetXIn, int textureOffsetYIn) {
        super(textureWidthIn, textureHeightIn, textureOffsetXIn, textureOffsetYIn);
    }

    /**
     * Adds without a duplicate check and returns this so calls can be chained.
     */
    public ModelRenderer addBox(ModelBox modelBox) {
        this.field_78804_l.add(modelBox);
        return this;
    }

    /**
     * Hands back the inherited list itself, so edits through it change this renderer's boxes.
     */
    public ObjectList<net.minecraft.client.renderer.model.ModelRenderer.ModelBox> getCubeList() {
        return this.field_78804_l;
    }

    /**
     * Reads the renderer's current texture fields, so set them first; the result must still be
     * passed to addBox.
     */
    public ModelBox createBox(float x, float y, float z, float width, float height, float depth, float deltaX, float deltaY, float deltaZ, boolean mirror) {
        return new ModelBox(this.field_78803_o, this.field_78813_p, x, y, z, width, height, depth, deltaX, deltaY, deltaZ, mirror, this.field_78801_a, this.field_78799_b);
    }

    @OnlyIn(Dist.CLIENT)
    public static class ModelBox extends net.minecraft.client.renderer.model.ModelRenderer.ModelBox {
        public int texOffX, texOffY;
        public float width, height, depth, deltaX, deltaY, deltaZ, texWidth, texHeight;
        public boolean mirror;

        /**
         * Falls back on a 64 by 32 texture size.
         */
        public ModelBox(int texOffX, int texOffY, float x, float y, float z, float width, float height, float depth, float deltaX, float deltaY, float deltaZ, boolean mirror) {
            this(texOffX, texOffY, x, y, z, width, height, depth, deltaX, deltaY, deltaZ, mirror, 64.0F, 32.0F);
        }

        public ModelBox(int texOffX, int texOffY, float x, float y, float z, float width, float height, float depth, float deltaX, float deltaY, float deltaZ, boolean mirror, float texWidth, float texHeight) {
            super(texOffX, texOffY, x, y, z, width, height, depth, deltaX, deltaY, deltaZ, mirror, texWidth, texHeight);

            this.texOffX = texOffX;
            this.texOffY = texOffY;
            this.texWidth = texWidth;
            this.texHeight = texHeight;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.deltaZ = deltaZ;
            this.mirror = mirror;
            this.update();
        }

        /**
         * Uses one delta for all three axes and does not rebuild the faces or far corner; call
         * update() afterwards.
         */
        public void setData(float x, float y, float z, float width, float height, float depth, float delta) {
            this.field_78252_a = x;
            this.field_78250_b = y;
            this.field_78251_c = z;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.deltaX = delta;
            this.deltaY = delta;
            this.deltaZ = delta;
        }

        public void update() {
            float x = this.field_78252_a;
            float y = this.field_78250_b;
            float z = this.field_78251_c;
            // The far corner stored here excludes delta, while the vertices below use the inflated
            // bounds. Example: x 0, width 4, delta 0.5 gives field_78248_d 4 but vertex x from
            // -0.5 to 4.5.
            this.field_78248_d = this.field_78252_a + this.width;
            this.field_78249_e = this.field_78250_b + this.height;
            this.field_78246_f = this.field_78251_c + this.depth;
            this.field_78254_i = new TexturedQuad[6];
            float maxX = this.field_78252_a + this.width;
            float maxY = this.field_78250_b + this.height;
            float maxZ = this.field_78251_c + this.depth;
            x = x - this.deltaX;
            y = y - this.deltaY;
            z = z - this.deltaZ;
            maxX = maxX + this.deltaX;
            maxY = maxY + this.deltaY;
            maxZ = maxZ + this.deltaZ;

            // The swap comes after inflation: in that example, vertices built at x get 4.5 and
            // those at maxX get -0.5.
            if (this.mirror) {
                float temp = maxX; // swap
                maxX = x;
                x = temp;
            }

            // Each name reads as x, y, z digits: 0 for the x, y, z variables and 1 for maxX, maxY,
            // maxZ, so p101 is (maxX, y, maxZ).
            PositionTextureVertex p000 = new PositionTextureVertex(x, y, z, 0.0F, 0.0F);
            PositionTextureVertex p100 = new PositionTextureVertex(maxX, y, z, 0.0F, 8.0F);
            PositionTextureVertex p110 = new PositionTextureVertex(maxX, maxY, z, 8.0F, 8.0F);
            PositionTextureVertex p010 = new PositionTextureVertex(x, maxY, z, 8.0F, 0.0F);
            PositionTextureVertex p001 = new PositionTextureVertex(x, y, maxZ, 0.0F, 0.0F);
            PositionTextureVertex p101 = new PositionTextureVertex(maxX, y, maxZ, 0.0F, 8.0F);
            PositionTextureVertex p111 = new PositionTextureVertex(maxX, maxY, maxZ, 8.0F, 8.0F);
            PositionTextureVertex p011 = new PositionTextureVertex(x, maxY, maxZ, 8.0F, 0.0F);

            // texture coordinates; maxX, maxY and z are reused for the first three u values
            maxX = (float)this.texOffX;
            // Example: offset (0, 0), width 4, height 6, depth 2 gives u 0, 2, 6, 10, 8, 12 for
            // the six u values and v 0, 2, 8.
            maxY = (float)this.texOffX + this.depth;
            z = (float)this.texOffX + this.depth + this.width;
            float u3 = (float)this.texOffX + this.depth + this.width + this.width;
            float u4 = (float)this.texOffX + this.depth + this.width + this.depth;
            float u5 = (float)this.texOffX + this.depth + this.width + this.depth + this.width;
            float y0 = (float)this.texOffY;
            float y1 = (float)this.texOffY + this.depth;
            float y2 = (float)this.texOffY + this.depth + this.height;

            // With that example, DOWN covers u 2 to 6 and v 0 to 2, UP u 6 to 10 with v from 2 to
            // 0, and the side faces share v 2 to 8: WEST u 0 to 2, NORTH 2 to 6, EAST 6 to 8,
            // SOUTH 8 to 12.
            this.field_78254_i[2] = new TexturedQuad(new PositionTextureVertex[]{p101, p001, p000, p100}, maxY, y0, z, y1, this.texWidth, this.texHeight, this.mirror, Direction.DOWN);
            this.field_78254_i[3] = new TexturedQuad(new PositionTextureVertex[]{p110, p010, p011, p111}, z, y1, u3, y0, this.texWidth, this.texHeight, this.mirror, Direction.UP);
            this.field_78254_i[1] = new TexturedQuad(new PositionTextureVertex[]{p000, p001, p011, p010}, maxX, y1, maxY, y2, this.texWidth, this.texHeight, this.mirror, Direction.WEST);
            this.field_78254_i[4] = new TexturedQuad(new PositionTextureVertex[]{p100, p000, p010, p110}, maxY, y1, z, y2, this.texWidth, this.texHeight, this.mirror, Direction.NORTH);
            this.field_78254_i[0] = new TexturedQuad(new PositionTextureVertex[]{p101, p100, p110, p111}, z, y1, u4, y2, this.texWidth, this.texHeight, this.mirror, Direction.EAST);
            this.field_78254_i[5] = new TexturedQuad(new PositionTextureVertex[]{p001, p101, p111, p011}, u4, y1, u5, y2, this.texWidth, this.texHeight, this.mirror, Direction.SOUTH);
        }
    }

}

/*
 * Data holder that NormetoSystem's native code fills with a material index and texture indices.
 */
package com.normeto.sdk;

public class RenderStyle {
    
    public int mMaterialIndex;
    public int mNumTexChannels;
    public int[] mChannelTexIndex;
    
    public RenderStyle()
    {
        mChannelTexIndex = new int[8];
    }

};

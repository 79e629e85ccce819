package com.welrirel.meiren.wxapi;

/**
 * WeChat share entry; MainActivity only keeps a field of this type.
 */
public class WeChat {
}

/*
 * Plain data record for a single sound effect: ID, description, duration, preview, collect and
 * download flags, free flags, a timed-charge window, label, content and sort priority. The
 * constructor sets every field to zero, false or an empty string, so a fresh instance reads as not
 * downloaded, with both charge timestamps at zero.
 */
package com.FF.magicvoicemgr;

public class FFSoundEffectInfo
{
    public int m_id;         //  ID
    public String m_desc;            //  描述
    public int m_durationMs;         //  音效时长
    public boolean m_isPreviewable;        //  是否可以试听
    public boolean m_isCollectable;        //  是否可以收藏
    public boolean m_bDownloaded;			//音效是否下载
    public boolean m_isFree;
    public boolean m_isFreeForLimit;
    public int m_beginTime;          //  设置定时收费,若0则不设置
    public int m_endTime;            //  设置结束时间戳, 对应两个属性值都为0是，表示一直免费，都大于0时为限时免费，其他特殊处理
    public String m_label;
    public String m_content;		//音效内容
    public int m_sortSerialNum;      //  排序显示优先级，数字越大显示越靠前
    public String m_extraStrData;
    public int m_extraIntData;
    public boolean m_extraBoolData;

    FFSoundEffectInfo(){
        m_id				= 0;
        m_desc				= "";
        m_durationMs		= 0;
        m_isPreviewable		= false;
        m_isCollectable		= false;
        m_bDownloaded		= false;
        m_isFree			= false;
        m_isFreeForLimit	= false;
        m_beginTime			= 0;
        m_endTime			= 0;
        m_label				= "";
        m_content			= "";
        m_sortSerialNum		= 0;
        m_extraStrData		= "";
        m_extraIntData		= 0;
        m_extraBoolData		= false;
    }
}

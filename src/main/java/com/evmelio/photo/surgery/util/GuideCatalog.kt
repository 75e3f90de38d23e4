package com.evmelio.photo.surgery.util

import android.content.res.Resources
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.util.SurgeryGuideView

/**
 * The template tool's built-in items ("Basic"). A partial guide is a drawing and guide lines on the 640x800 guide
 * canvas (mData) with the points they move to (mDataApply), in SurgeryGuideView's JSON; its uid is its place in
 * guides. A mesh template is a (width+1) x (height+1) grid of displacements (MeshData's form) in the asset
 * mDataFileName, with its shape's params (points) and drawing (templateRes); its uid is index.
 */
class GuideCatalog {

    class GuideInfo(val nameRes: Int, var thumbRes: Int, val guideRes: Int, val mData: String, val mDataApply: String) {
        val width = SurgeryGuideView.CANVAS_WIDTH
        val height = SurgeryGuideView.CANVAS_HEIGHT
        fun getName(res: Resources): String = res.getString(nameRes)
    }

    class TemplateInfo(
        val index: Int, val nameRes: Int, val thumbRes: Int, val mDataFileName: String,
        val width: Int, val height: Int, val points: String, val templateRes: Int
    ) {
        fun getName(res: Resources): String = res.getString(nameRes)
    }

    val guides = listOf(
        // the waist drawn in
        GuideInfo(
            R.string.tp_glambody, R.drawable.thumb_glambody, R.drawable.guide_glambody,
            """{"total_guide":2,"a_0":[230,360,220,430,235,500],"a_1":[410,360,420,430,405,500]}""",
            """{"total_guide":2,"a_0":[240,360,250,430,245,500],"a_1":[400,360,390,430,395,500]}"""
        ),
        // knees and ankles moved down
        GuideInfo(
            R.string.tp_long_legs, R.drawable.thumb_long_legs, R.drawable.guide_long_legs,
            """{"total_guide":2,"a_0":[250,520,245,640,250,740],"a_1":[390,520,395,640,390,740]}""",
            """{"total_guide":2,"a_0":[250,530,245,665,250,775],"a_1":[390,530,395,665,390,775]}"""
        ),
        // shoulders out, waist in
        GuideInfo(
            R.string.tp_inv_triangle, R.drawable.thumb_inv_triangle, R.drawable.guide_inv_triangle,
            """{"total_guide":2,"a_0":[190,230,230,430],"a_1":[450,230,410,430]}""",
            """{"total_guide":2,"a_0":[170,230,250,430],"a_1":[470,230,390,430]}"""
        )
    )

    val templates = listOf(
        // the middle of a square drawn in from both sides
        TemplateInfo(0, R.string.tp_slim, R.drawable.thumb_tp_slim, "template/slim.txt", 4, 4, "1,1.0,1,0.5,0.5,0.5", R.drawable.shape_tp_slim)
    )

    fun getGuide(uid: Int): GuideInfo? = guides.getOrNull(uid)

    fun getTemplate(uid: Int): TemplateInfo? = templates.firstOrNull { it.index == uid }
}

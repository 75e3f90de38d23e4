package com.evmelio.photo.surgery.ui.adapter

/**
 * A row of the template tool's list: kind 0 a guide, 1 a mesh; shown by thumbRes when it is a drawable (> 0),
 * else by the file at path.
 */
class TemplateItem {
    var uid = 0
    var thumbRes = 0
    var path = ""
    var kind = 0
    var label = ""
    var timestamp = 0L
}

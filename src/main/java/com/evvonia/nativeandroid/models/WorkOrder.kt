package com.evvonia.nativeandroid.models

// The ToDo fields are inherited, not declared again, so Gson reads and writes each JSON name once.
class WorkOrder (
    id: Int,
    category: Int,
    title: String,
    description: String,
    createdDate: String,
    icon1_url: String,
    icon2_url: String,
    val todo_images: ArrayList<String>
): ToDo(id, category, title, description, createdDate, icon1_url, icon2_url)

package com.evvonia.nativeandroid.models

data class WorkOrder (
    override val id: Int,
    override val category: Int,
    override val title: String,
    override val description: String,
    override val createdDate: String,
    override val icon1_url: String,
    override val icon2_url: String,
    val todo_images: ArrayList<String>
): ToDo(id, category, title, description, createdDate, icon1_url, icon2_url)

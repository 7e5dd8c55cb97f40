package com.ixdalio.planmodulekotlin.entities

import android.os.Parcel
import android.os.Parcelable
import com.ixdalio.qx.download.entity.DownloadItem

/** A training plan of the user's list; user_name is stamped by the list. */
data class PlanListEntity(
    val id: String = "",
    val name: String = "",
    val start_time: String = "",
    val end_time: String = "",
    var user_name: String = ""
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(start_time)
        dest.writeString(end_time)
        dest.writeString(user_name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PlanListEntity> {
        override fun createFromParcel(source: Parcel) = PlanListEntity(
            source.readString().orEmpty(), source.readString().orEmpty(), source.readString().orEmpty(),
            source.readString().orEmpty(), source.readString().orEmpty()
        )

        override fun newArray(size: Int) = arrayOfNulls<PlanListEntity>(size)
    }
}

/**
 * A plan's info: its chosen courses and exams, whether it is paid; the course-choice pages fill
 * unselect_tips and unselected_course.
 */
data class PlanInfoEntity(
    val id: String = "",
    val name: String = "",
    val show_price: Boolean = false,
    val paid: Boolean = true,
    val courses: List<CourseEntity>? = null,
    val exams: List<ExamEntity>? = null,
    val unselect_tips: String? = null,
    val unselected_course: List<CourseEntity>? = null
)

data class CourseEntity(
    val id: String = "",
    val name: String = "",
    val class_hour: Int = 0,
    val price: Double = 0.0,
    val required: Boolean = false
)

data class ClassifyEntity(val id: String, val name: String)

data class ExamEntity(val id: String = "", val name: String = "", val start_time: String = "", val end_time: String = "")

data class StudyProgress(val status: String? = null, val progress: Int = 0)

/** A chapter of a course; video becomes the local file once its download is done. */
data class Chapter(
    val id: String = "",
    val title: String = "",
    val duration: String = "",
    var video: String = "",
    val keynote: String = "",
    val study_progress: StudyProgress = StudyProgress(),
    @Transient var downloadItem: DownloadItem? = null
)
